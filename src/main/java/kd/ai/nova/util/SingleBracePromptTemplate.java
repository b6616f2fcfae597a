/*
 * Fills {name} placeholders in a prompt text from a map of values. Names are collected once at
 * construction; render checks that each one has a key in the map, then substitutes each non-null
 * entry in turn, with every pass working on the result of the previous one.
 */
package kd.ai.nova.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一种轻量的基于 {@code {key}} 语法的提示模板引擎。
 * <p>
 * 本类专为简单与安全设计：
 * <ul>
 *     <li>使用单个花括号作为占位符语法。</li>
 *     <li>在渲染前自动提取所有变量。</li>
 *     <li>如有缺失，抛出清晰异常。</li>
 *     <li>变量名与变量值在替换前均被转义，不会被当作正则语法解析。</li>
 *     <li>支持仅包含纯文本的无变量模板（直接透传）。</li>
 * </ul>
 *
 */
public class SingleBracePromptTemplate {

    /** 单个花括号模板中占位符的正则模式。 */
    private static final Pattern SINGLE_BRACE_PATTERN = Pattern.compile("\\{\\s*([^:]+?)\\s*\\}");

    /** 原始模板字符串。 */
    private final String template;

    /** 模板中所有唯一变量名（无序）。 */
    private final Set<String> allVariables;

    public SingleBracePromptTemplate(String template) {
        // Whitespace-only text is rejected as well.
        if (template == null || template.trim().isEmpty()) {
            throw new IllegalArgumentException("Template cannot be blank");
        }
        this.template = template;
        this.allVariables = extractVariables(template);
    }

    /**
     * 提取模板中所有变量名的辅助方法。
     *
     * @param template 模板字符串
     * @return 一个 Set，包含模板中所有唯一变量名
     */
    private static Set<String> extractVariables(String template) {
        Set<String> variables = new HashSet<>();
        Matcher matcher = SINGLE_BRACE_PATTERN.matcher(template);
        while (matcher.find()) {
            // Inner whitespace is trimmed; for example { } captures one space, trims to empty and
            // is skipped. Content containing a colon never matches.
            String varName = matcher.group(1).trim();
            if (!varName.isEmpty()) {
                variables.add(varName);
            }
        }
        return variables;
    }

    /**
     * 使用提供的变量渲染模板。
     * <p>
     * 每个变量值通过以下方式被替换到对应位置 {@code {variableName}}。
     * 替换使用 {@link String#replaceAll(String, String)}，变量名经 {@link Pattern#quote(String)}、
     * 变量值经 {@link Matcher#quoteReplacement(String)} 转义，以避免动态数据导致的正则相关异常。
     *
     * @param variables 变量名到其对应值的映射
     * @return 渲染完成的字符串
     * @throws IllegalArgumentException 如果任何必需变量缺失
     */
    public String render(Map<String, Object> variables) {
        // Validation runs before any substitution, so a missing name fails with no partial output.
        ensureAllVariablesProvided(variables);

        String result = template;
        // Map keys drive the loop, so extra keys are substituted too wherever a matching
        // placeholder exists.
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            String varName = entry.getKey();
            Object varValue = entry.getValue();
            // A key mapped to null passes validation, but its placeholder stays literal in the
            // result.
            if (varValue != null) { // 跳过 null 值
                result = replaceSingleVariable(result, varName, varValue);
            }
        }
        return result;
    }

    /**
     * 内部辅助方法，用于在渲染前验证所有变量是否已提供。
     *
     * @param providedVariables 用户提供的变量映射
     * @throws IllegalArgumentException 如果缺少任何变量
     */
    private void ensureAllVariablesProvided(Map<String, Object> providedVariables) {
        for (String varName : allVariables) {
            // A present key with a null value counts as provided.
            if (!providedVariables.containsKey(varName)) {
                throw new IllegalArgumentException("Missing value for variable: '" + varName + "'");
            }
        }
    }

    /**
     * 内部辅助方法，用于在模板字符串中替换单个变量。
     *
     * @param template 当前模板字符串
     * @param varName  要替换的变量名
     * @param varValue 要替换的值
     * @return 占位符被替换后的模板
     */
    private static String replaceSingleVariable(String template, String varName, Object varValue) {
        if (varValue == null) {
            throw new IllegalArgumentException("Value for variable '" + varName + "' cannot be null");
        }
        String varValueStr = varValue.toString();
        // Allows the same optional whitespace as extraction, so { name } is replaced; quoting
        // keeps characters like dots in the name literal.
        String placeholderRegex = "\\{\\s*" + Pattern.quote(varName) + "\\s*\\}";
        // Values such as $5 are inserted literally rather than read as group references.
        return template.replaceAll(placeholderRegex, Matcher.quoteReplacement(varValueStr));
    }


    /**
     * 获取模板中所有变量名的副本集合。
     * <p>
     * 对于无变量的模板，此方法返回一个空 Set。
     *
     * @return 包含所有变量名的 Set（无序），无变量时为空。
     */
    public Set<String> getAllVariables() {
        // Returns a copy, so callers cannot alter the recorded names.
        return new HashSet<>(allVariables);
    }

    /**
     * 创建一个新的 {@code SingleBracePromptTemplate} 实例的便捷静态工厂。
     *
     * @param template 主模板文本
     * @return 一个新的模板实例
     */
    public static SingleBracePromptTemplate create(String template) {
        return new SingleBracePromptTemplate(template);
    }

}
