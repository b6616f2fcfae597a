/*
 * Enumerates model providers, with OTHER covering any provider not listed.
 */
package kd.ai.nova.core.model;

public enum ModelProvider {
    ANTHROPIC,
    AMAZON_BEDROCK,
    GITHUB_MODELS,
    AZURE_OPEN_AI,
    GOOGLE_AI_GEMINI,
    GOOGLE_VERTEX_AI_GEMINI,
    MISTRAL_AI,
    OLLAMA,
    OPEN_AI,
    OTHER
}
