/*
 * Stores chat messages and per-conversation summaries in two relational tables, scoping every read
 * and write by conversation id together with the tenant and account fixed when the store is built.
 * The Builder collects settings. The constructor fills in defaults, asks the database for its
 * product name once to set isOracle, and can optionally create both tables and their lookup
 * indexes. Two nested holders turn column constants into SQL text for each operation, choosing
 * Oracle or standard syntax and upper-casing table names on Oracle. Messages are kept one row per
 * message as JSON and read newest-first with a limit, then reversed. updateMessages replaces a
 * conversation's rows in one transaction, and every call opens and closes its own connection.
 */
package kd.ai.nova.core.store.memory.chat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ChatMessageDeserializer;
import kd.ai.nova.core.data.message.ChatMessageSerializer;
import kd.ai.nova.util.Jdk8Compatible;
import kd.ai.nova.util.ValidationUtils;

/**
 * Relational database based implementation of {@link ChatMemoryStore}.
 *
 * This implementation uses a fixed table structure with fentryid, fid, ftenantid, faccountid columns.
 * Oracle is detected and handled separately; other databases use standard SQL.
 * 
 * Table Schema:
 * - fentryid: BIGINT PRIMARY KEY
 * - fid: VARCHAR(100) (memory ID)
 * - fcontent: TEXT (message content, CLOB on Oracle)
 * - ftenantid: VARCHAR(200) (tenant ID)
 * - faccountid: VARCHAR(200) (account ID)
 * - fcreatetime: BIGINT (create timestamp)
 * - fupdatedtime: BIGINT (update timestamp)
 * 
 */
public class RelationalDBMemoryStore implements ChatMemoryStore {
    
    /**
     * Source of every connection; each operation borrows one inside try-with-resources and closes
     * it before returning, so no connection is held between calls.
     */
    private final DataSource dataSource;
    /**
     * Substituted directly into the SQL text by the schema helpers, and upper-cased on Oracle
     * paths.
     */
    private final String tableName;
    private final String summaryTableName;
    /**
     * Bound together with accountId as the second and third parameters of every query, so stores
     * built with different values over the same tables never read, count or delete each other's
     * rows; both default to "0" when unset.
     */
    private final String tenantId;
    private final String accountId;
    /**
     * Decided once at construction and never re-checked; it selects the SQL dialect and whether
     * table names are upper-cased for every later call.
     */
    private final boolean isOracle;
    
    /**
     * Row limit used by the one-argument getMessages.
     */
    private static final int defaultMaxCount = 100;

    /**
     * Last create time handed out in this JVM; times follow the clock but never repeat, even for
     * inserts within the same millisecond. Entry ids are random, as other processes share the
     * table.
     */
    private static final AtomicLong LAST_CREATE_TIME = new AtomicLong();
    
    // Default table names
    private static final String DEFAULT_TABLE_NAME = "t_nova_chatmemory_store";
    private static final String DEFAULT_SUMMARY_TABLE_NAME = "t_nova_chatmemory_summary";
    
    
    /**
     * Requires a dataSource; a null table name falls back to the default constant. isOracle is
     * assigned before initializeTable runs because table creation branches on it.
     */
    private RelationalDBMemoryStore(Builder builder) {
        this.dataSource = ValidationUtils.ensureNotNull(builder.dataSource, "dataSource");
        this.tableName = builder.tableName == null ? DEFAULT_TABLE_NAME : builder.tableName;
        this.summaryTableName = builder.summaryTableName == null ? DEFAULT_SUMMARY_TABLE_NAME : builder.summaryTableName;
        this.tenantId = builder.tenantId == null ? "0" : builder.tenantId;
        this.accountId = builder.accountId == null ? "0" : builder.accountId;

        // Opens one connection just for the metadata probe, so build() already touches the
        // database even when auto-initialization is off.
        this.isOracle = detectOracle();
        if (builder.autoInitializeTable == true) {
            initializeTable();
        }
    }
    
    /**
     * Detect if the database is Oracle
     */
    private boolean detectOracle() {
        // The product name is matched case-insensitively as a substring. Any SQLException, such as
        // failing to connect, yields false, so the store then issues standard SQL.
        try (Connection conn = dataSource.getConnection()) {
            String databaseProductName = conn.getMetaData().getDatabaseProductName();
            return databaseProductName != null && 
                   databaseProductName.toLowerCase().contains("oracle");
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * Static inner class for table schema management
     */
    private static class TableSchema {
        /**
         * Column names shared by every generated statement, so a rename here changes table
         * creation, inserts and queries together.
         */
        private static final String COLUMN_ENTRY_ID = "fentryid";        // Primary key
        private static final String COLUMN_ID = "fid";                   // Memory ID
        private static final String COLUMN_CONTENT = "fcontent";         // Message content
        private static final String COLUMN_TENANT_ID = "ftenantid";      // Tenant ID
        private static final String COLUMN_ACCOUNT_ID = "faccountid";    // Account ID
        private static final String COLUMN_CREATE_TIME = "fcreatetime";  // Creation timestamp
        private static final String COLUMN_UPDATE_TIME = "fupdatedtime"; // Update timestamp
        
        
        // Index names
        private static final String INDEX_LOOKUP = "idx_nova_chatmemory_lookup";
        
        // Query SQL patterns
        private static final String CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS %s (" +
            "%s BIGINT PRIMARY KEY, " +
            "%s VARCHAR(100), " +
            "%s TEXT, " +
            "%s VARCHAR(200), " +
            "%s VARCHAR(200), " +
            "%s BIGINT, " +
            "%s BIGINT" +
            ")";

        
        /**
         * Fills the seven column placeholders in the same order the insert statement lists them.
         */
        private static String getCreateTableSql(String tableName) {
            return String.format(CREATE_TABLE_SQL, tableName, COLUMN_ENTRY_ID, COLUMN_ID, COLUMN_CONTENT, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME, COLUMN_UPDATE_TIME);
        }
        
        /**
         * Filters on conversation id, tenant and account, then sorts by create time descending so
         * that LIMIT keeps the newest rows. getMessages binds the limit as parameter 4 and reads
         * the content as column 2.
         */
        private static String getQueryMessagesSql(String tableName) {
            return String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s = ? AND %s = ? ORDER BY %s DESC LIMIT ?", 
                COLUMN_ID, COLUMN_CONTENT, tableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME);
        }

        /**
         * Same filters and order as the standard query, but limits with FETCH FIRST ? ROWS ONLY
         * and upper-cases the table name.
         */
        private static String getQueryMessagesSqlForOracle(String tableName) {
            return String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s = ? AND %s = ? ORDER BY %s DESC FETCH FIRST ? ROWS ONLY", 
                COLUMN_ID, COLUMN_CONTENT, tableName.toUpperCase(), COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME);
        }
        
        
        /**
         * Counts rows in user_tables, which lists only tables owned by the connected schema. The
         * name is upper-cased because Oracle stores unquoted identifiers that way. Used only on
         * the Oracle path of initializeTable.
         */
        private static String getCheckTableSql(String tableName) {
            return String.format("SELECT COUNT(*) FROM user_tables WHERE table_name = '%s'", tableName.toUpperCase());
        }
        
        /**
         * Oracle form of the table: NUMBER(19) for the long columns and CLOB for content. It has
         * no IF NOT EXISTS, so initializeTable checks user_tables before running it.
         */
        private static String getCreateTableSqlForOracle(String tableName) {
            return String.format(
                "CREATE TABLE %s (" +
                "%s NUMBER(19) PRIMARY KEY, " +
                "%s VARCHAR(100), " +
                "%s CLOB, " +
                "%s VARCHAR(200), " +
                "%s VARCHAR(200), " +
                "%s NUMBER(19), " +
                "%s NUMBER(19)" +
                ")", tableName.toUpperCase(), COLUMN_ENTRY_ID, COLUMN_ID, COLUMN_CONTENT, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME, COLUMN_UPDATE_TIME);
        }
        
        /**
         * Placeholder order is entry id, conversation id, content, tenant, account, create time,
         * update time; doInsertMessages binds by these positions.
         */
        private static String getInsertMessagesSql(String tableName, boolean isOracle) {
            String actualTableName = isOracle ? tableName.toUpperCase() : tableName;
            return String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                actualTableName, COLUMN_ENTRY_ID, COLUMN_ID, COLUMN_CONTENT, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME, COLUMN_UPDATE_TIME);
        }
        
        /**
         * Removes every row of one conversation inside this store's tenant and account, whatever
         * its age.
         */
        private static String getDeleteMessagesSql(String tableName, boolean isOracle) {
            String actualTableName = isOracle ? tableName.toUpperCase() : tableName;
            return String.format("DELETE FROM %s WHERE %s = ? AND %s = ? AND %s = ?", 
                actualTableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID);
        }
        
        /**
         * Counts all stored rows for the conversation, not only the ones getMessages would return
         * under its limit.
         */
        private static String getCountMessagesSql(String tableName, boolean isOracle) {
            String actualTableName = isOracle ? tableName.toUpperCase() : tableName;
            return String.format("SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = ? AND %s = ?", 
                actualTableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID);
        }
        
        /**
         * Get SQL to create index
         */
        private static String getCreateIndexSql(String tableName, String indexName) {
            // Index columns match the WHERE filters plus the ORDER BY column of the message and
            // summary queries. The caller passes the table name already upper-cased for Oracle,
            // while the index name is used as given.
            return String.format("CREATE INDEX %s ON %s (%s, %s, %s, %s)", 
                indexName, tableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME);
        }
        
        /**
         * Get SQL to check if index exists
         */
        private static String getCheckIndexSql(String tableName, String indexName, String databaseProductName) {
            // Picks a catalogue query by product-name substring, and the first match wins in this
            // order: mysql, postgresql, oracle, sql server or microsoft, h2, then an
            // INFORMATION_SCHEMA.STATISTICS fallback. Each returns one count column aliased count,
            // which createIndexIfNotExists reads. The Oracle and H2 branches upper-case both names
            // to match how their catalogues store them.
            databaseProductName = databaseProductName.toLowerCase();
            
            if (databaseProductName.contains("mysql")) {
                return String.format("SELECT COUNT(*) as count FROM information_schema.statistics " +
                    "WHERE table_name = '%s' AND index_name = '%s'", tableName, indexName);
            } else if (databaseProductName.contains("postgresql")) {
                return String.format("SELECT COUNT(*) as count FROM pg_indexes " +
                    "WHERE tablename = '%s' AND indexname = '%s'", tableName, indexName);
            } else if (databaseProductName.contains("oracle")) {
                return String.format("SELECT COUNT(*) as count FROM user_indexes " +
                    "WHERE table_name = '%s' AND index_name = '%s'", tableName.toUpperCase(), indexName.toUpperCase());
            } else if (databaseProductName.contains("sql server") || databaseProductName.contains("microsoft")) {
                return String.format("SELECT COUNT(*) as count FROM sys.indexes " +
                    "WHERE object_id = OBJECT_ID('%s') AND name = '%s'", tableName, indexName);
            } else if (databaseProductName.contains("h2")) {
                return String.format("SELECT COUNT(*) as count FROM INFORMATION_SCHEMA.INDEXES " +
                    "WHERE TABLE_NAME = '%s' AND INDEX_NAME = '%s'", tableName.toUpperCase(), indexName.toUpperCase());
            } else {
                return String.format("SELECT COUNT(*) as count FROM INFORMATION_SCHEMA.STATISTICS " +
                    "WHERE TABLE_NAME = '%s' AND INDEX_NAME = '%s'", tableName, indexName);
            }
        }
    }
    
    /**
     * Inner class for managing chat summary table
     */
    private static class SummaryTableSchema {
        /**
         * Same column names and layout as the message table, but a separate table and index name,
         * so summaries and messages never share rows.
         */
        private static final String COLUMN_ENTRY_ID = "fentryid";
        private static final String COLUMN_ID = "fid";
        private static final String COLUMN_CONTENT = "fcontent";
        private static final String COLUMN_TENANT_ID = "ftenantid";
        private static final String COLUMN_ACCOUNT_ID = "faccountid";
        private static final String COLUMN_CREATE_TIME = "fcreatetime";
        private static final String COLUMN_UPDATE_TIME = "fupdatedtime";
        
        // Index names
        private static final String INDEX_LOOKUP = "idx_nova_chatmemory_summary_lookup";
        
        // Create summary table SQL
        private static final String CREATE_SUMMARY_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS %s (" +
            "%s BIGINT PRIMARY KEY, " +
            "%s VARCHAR(100), " +
            "%s TEXT, " +
            "%s VARCHAR(200), " +
            "%s VARCHAR(200), " +
            "%s BIGINT, " +
            "%s BIGINT" +
            ")";
        
        /**
         * Standard-SQL creation of the summary table; IF NOT EXISTS makes repeated initialization
         * a no-op.
         */
        private static String getCreateSummaryTableSql(String tableName) {
            return String.format(CREATE_SUMMARY_TABLE_SQL, tableName, COLUMN_ENTRY_ID, COLUMN_ID, COLUMN_CONTENT, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME, COLUMN_UPDATE_TIME);
        }
        
        private static String getCreateSummaryTableSqlForOracle(String tableName) {
            return String.format(
                "CREATE TABLE %s (" +
                "%s NUMBER(19) PRIMARY KEY, " +
                "%s VARCHAR(100), " +
                "%s CLOB, " +
                "%s VARCHAR(200), " +
                "%s VARCHAR(200), " +
                "%s NUMBER(19), " +
                "%s NUMBER(19)" +
                ")", tableName.toUpperCase(), COLUMN_ENTRY_ID, COLUMN_ID, COLUMN_CONTENT, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME, COLUMN_UPDATE_TIME);
        }
        
        /**
         * Returns only the newest summary by create time. A newly saved summary therefore replaces
         * older ones for reads without any rows being deleted.
         */
        private static String getQueryLatestSummarySql(String tableName, boolean isOracle) {
            String actualTableName = isOracle ? tableName.toUpperCase() : tableName;
            if (isOracle) {
                return String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s = ? AND %s = ? ORDER BY %s DESC FETCH FIRST 1 ROWS ONLY", 
                    COLUMN_ID, COLUMN_CONTENT, actualTableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME);
            } else {
                return String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s = ? AND %s = ? ORDER BY %s DESC LIMIT 1", 
                    COLUMN_ID, COLUMN_CONTENT, actualTableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME);
            }
        }
        
        /**
         * Same seven-parameter order as the message insert; doInsertSummary binds by position.
         */
        private static String getInsertSummarySql(String tableName, boolean isOracle) {
            String actualTableName = isOracle ? tableName.toUpperCase() : tableName;
            return String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)", 
                actualTableName, COLUMN_ENTRY_ID, COLUMN_ID, COLUMN_CONTENT, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID, COLUMN_CREATE_TIME, COLUMN_UPDATE_TIME);
        }
        
        /**
         * Deletes every summary row of the conversation within this tenant and account.
         */
        private static String getDeleteSummarySql(String tableName, boolean isOracle) {
            String actualTableName = isOracle ? tableName.toUpperCase() : tableName;
            return String.format("DELETE FROM %s WHERE %s = ? AND %s = ? AND %s = ?", 
                actualTableName, COLUMN_ID, COLUMN_TENANT_ID, COLUMN_ACCOUNT_ID);
        }
    }

    
    /**
     * Delegates with the default limit of 100, so longer conversations come back truncated to
     * their latest 100 messages.
     */
    @Override
    public List<ChatMessage> getMessages(Object conversationId) {
        return getMessages(conversationId, defaultMaxCount);
    }
    
    /**
     * Fetches at most size rows, newest first, then reverses them. For example, with 150 stored
     * messages and size 100, rows 51 to 150 come back in order, oldest first.
     */
    @Override
    public List<ChatMessage> getMessages(Object conversationId, int size) {
        try {
            // Select SQL according to database type
            String sql = isOracle ? 
                TableSchema.getQueryMessagesSqlForOracle(tableName) : 
                TableSchema.getQueryMessagesSql(tableName);

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                // String.valueOf turns a null id into the text "null". Every method converts ids
                // the same way, so a given id object always maps to the same stored value.
                stmt.setString(1, String.valueOf(conversationId));
                stmt.setString(2, tenantId);
                stmt.setString(3, accountId);
                stmt.setInt(4, size);

                try (ResultSet rs = stmt.executeQuery()) {
                    List<ChatMessage> messages = new ArrayList<>(size);
                    while (rs.next()) {
                        // Column 2 is the content, parsed from the JSON that doInsertMessages
                        // wrote.
                        messages.add(ChatMessageDeserializer.messageFromJson(rs.getString(2)));
                    }
                    // Reverse to keep chronological order (oldest first)
                    Collections.reverse(messages);
                    // After reversal the list runs oldest to newest, the order in which the
                    // messages were inserted.
                    return messages;
                }
            }
        } catch (Exception ex) {
            // Every failure is wrapped in a RuntimeException, including a parse error on a stored
            // row, so one unreadable row fails the whole read.
            throw new RuntimeException("Failed to retrieve messages from database", ex);
        }
    }
    
    /**
     * Replaces a conversation's whole message list: it deletes the old rows and inserts the new
     * ones on one connection and commits once, so either both steps apply or neither does. An
     * empty list deletes everything and inserts nothing.
     */
    @Override
    public void updateMessages(Object conversationId, List<ChatMessage> messages) {
        try (Connection conn = dataSource.getConnection()) {
            // Needed because doDeleteMessages and doInsertMessages never commit themselves; with
            // auto-commit on, the delete would be final before the insert ran.
            conn.setAutoCommit(false);  
            
            try {
                // Delete old data
                doDeleteMessages(conn, conversationId);
                
                // Insert new data
                doInsertMessages(conn, conversationId, messages);
                
                // Commit transaction
                conn.commit();
                
            } catch (Exception e) {
                // Rollback on error
                conn.rollback();
                // Rethrows after the rollback. The finally block then turns auto-commit back on
                // before try-with-resources closes the connection.
                throw e;
            } finally {
                // Restore auto commit
                conn.setAutoCommit(true);
            }
            
        } catch (RuntimeException ex) {
            // RuntimeExceptions, including ones rethrown from the inner block, pass through
            // unwrapped; only checked exceptions such as SQLException get the generic wrapper.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to update messages in database", ex);
        }
    }
    
    /**
     * Removes only message rows; summaries for the same conversation stay until deleteSummary is
     * called.
     */
    @Override
    public void deleteMessages(Object conversationId) {
        try (Connection conn = dataSource.getConnection()) {
            doDeleteMessages(conn, conversationId);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to delete messages from database", ex);
        }
    }
    
    
    /**
     * Delete messages using given connection
     */
    private void doDeleteMessages(Connection conn, Object conversationId) throws SQLException {
        // Shared by deleteMessages and updateMessages. It runs on whatever connection and
        // transaction state the caller provides.
        String sql = TableSchema.getDeleteMessagesSql(tableName, isOracle);
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, String.valueOf(conversationId));
            stmt.setString(2, tenantId);
            stmt.setString(3, accountId);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Add a single message to the chat memory.
     *
     * @param conversationId the ID of the chat memory
     * @param message the message to be added
     */
    @Override
    public void addMessage(Object conversationId, ChatMessage message) {
        // Wraps the single message in a list so both paths share the same batch insert.
        addMessages(conversationId, Jdk8Compatible.List.of(message));
    }
    
    /**
     * Appends rows without removing existing ones, unlike updateMessages.
     */
    @Override
    public void addMessages(Object conversationId, List<ChatMessage> messages) {
        try (Connection conn = dataSource.getConnection()) {
            doInsertMessages(conn, conversationId, messages);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to add messages to database", ex);
        }
    }
    
    /**
     * Insert messages using given connection
     */
    private void doInsertMessages(Connection conn, Object conversationId, List<ChatMessage> messages) throws SQLException {
        // Returns before preparing a statement, so an empty list costs no database round trip.
        if (messages.isEmpty()) {
            return;
        }
        
        String sql = TableSchema.getInsertMessagesSql(tableName, isOracle);
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // All rows in one call share one base time and add 1, 2, 3 and so on. With a base of
            // 1000 and three messages, both timestamps become 1001, 1002 and 1003.
            // Ordering by create time therefore keeps the list order within one call. The base is
            // moved past times already handed out, so calls within one millisecond keep their order.
            long baseTime = LAST_CREATE_TIME.updateAndGet(last -> Math.max(last, System.currentTimeMillis()) + messages.size()) - messages.size();
            int index = 0;
            
            for (ChatMessage message : messages) {
                index++;
                long currentTime = baseTime + index;  // Timestamp + index to ensure uniqueness
                
                stmt.setLong(1, newEntryId());  // fentryid
                stmt.setString(2, String.valueOf(conversationId));  // fid
                String content = ChatMessageSerializer.messageToJson(message);
                stmt.setString(3, content);  // fcontent
                stmt.setString(4, tenantId);  // ftenantid
                stmt.setString(5, accountId);  // faccountid
                stmt.setLong(6, currentTime);  // fcreatetime
                stmt.setLong(7, currentTime);  // fupdatedtime
                stmt.addBatch();
            }
            
            // Sends all queued rows to the database in a single batch call.
            stmt.executeBatch();
        }
    }
    
    
    /**
     * Get the latest summary for the given memory ID.
     *
     * @param conversationId the ID of the chat memory
     * @return the latest summary, or null if not found
     */
    @Override
    public String getSummary(Object conversationId) {
        // Returns the content of the newest summary row, or null when the conversation has none.
        try {
            String sql = SummaryTableSchema.getQueryLatestSummarySql(summaryTableName, isOracle);

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, String.valueOf(conversationId));
                stmt.setString(2, tenantId);
                stmt.setString(3, accountId);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString(2);
                    }
                    return null;
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to retrieve summary from database", ex);
        }
    }
    
    /**
     * Save a summary to the database.
     *
     * @param conversationId the ID of the chat memory
     * @param summary the summary content
     */
    @Override
    public void saveSummary(Object conversationId, String summary) {
        // Inserts a new row every time; earlier summaries remain, and getSummary picks the newest
        // by create time.
        try (Connection conn = dataSource.getConnection()) {
            doInsertSummary(conn, conversationId, summary);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to save summary to database", ex);
        }
    }
    
    /**
     * Delete summary for the given memory ID.
     *
     * @param conversationId the ID of the chat memory
     */
    @Override
    public void deleteSummary(Object conversationId) {
        // Deletes all summary rows of the conversation on a fresh connection.
        try (Connection conn = dataSource.getConnection()) {
            doDeleteSummary(conn, conversationId);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to delete summary from database", ex);
        }
    }
    
    /**
     * Get the total count of messages for the given memory ID.
     *
     * @param conversationId the ID of the chat memory
     * @return the total count of messages
     */
    @Override
    public int getTotalMessageCount(Object conversationId) {
        // Counts with the same three filters as the other queries, so the result covers only this
        // tenant and account.
        String sql = TableSchema.getCountMessagesSql(tableName, isOracle);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, String.valueOf(conversationId));
            stmt.setString(2, tenantId);
            stmt.setString(3, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // COUNT returns one row, so this reads column 1; zero is returned only if no
                    // row comes back.
                    return rs.getInt(1);
                }
                return 0;
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to get message count from database", ex);
        }
    }
    
    
    /**
     * Delete summary using given connection
     */
    private void doDeleteSummary(Connection conn, Object conversationId) throws SQLException {
        // Runs on the caller's connection and binds the same three filters as the other
        // statements.
        String sql = SummaryTableSchema.getDeleteSummarySql(summaryTableName, isOracle);
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, String.valueOf(conversationId));
            stmt.setString(2, tenantId);
            stmt.setString(3, accountId);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Insert summary using given connection
     */
    private void doInsertSummary(Connection conn, Object conversationId, String summary) throws SQLException {
        // One millisecond timestamp, moved past times already handed out, is used as both time
        // columns.
        String sql = SummaryTableSchema.getInsertSummarySql(summaryTableName, isOracle);
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            long currentTime = LAST_CREATE_TIME.updateAndGet(last -> Math.max(last, System.currentTimeMillis()) + 1);
            stmt.setLong(1, newEntryId());  // fentryid
            stmt.setString(2, String.valueOf(conversationId));  // fid
            stmt.setString(3, summary);  // fcontent
            stmt.setString(4, tenantId);  // ftenantid
            stmt.setString(5, accountId);  // faccountid
            stmt.setLong(6, currentTime);  // fcreatetime
            stmt.setLong(7, currentTime);  // fupdatedtime
            stmt.executeUpdate();
        }
    }
    
    /**
     * A random non-negative entry id, unique across processes that share the table.
     */
    private static long newEntryId() {
        UUID uuid = UUID.randomUUID();
        return (uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits()) & Long.MAX_VALUE;
    }

    /**
     * Initialize all tables (chat memory + summary)
     */
    private void initializeTable() {
        // Creates the message table and its index, then the summary table and its index, all on
        // one connection in that order. On Oracle each table is first looked up in user_tables
        // because the Oracle CREATE statement has no IF NOT EXISTS. Any SQLException stops the
        // sequence and is rethrown wrapped.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            
            // Create chat memory table
            if (isOracle) {
                // Oracle: check if table exists, if not create it
                String checkTableSql = TableSchema.getCheckTableSql(tableName);
                try (ResultSet rs = stmt.executeQuery(checkTableSql)) {
                    // A missing row or a count of zero both count as the table being absent.
                    if (!rs.next() || rs.getInt(1) == 0) {
                        String createTableSql = TableSchema.getCreateTableSqlForOracle(tableName);
                        stmt.executeUpdate(createTableSql);
                    }
                }
            } else {
                // Other databases: use standard CREATE TABLE IF NOT EXISTS
                String sql = TableSchema.getCreateTableSql(tableName);
                stmt.executeUpdate(sql);
            }
            
            // Chat memory table index
            createIndexIfNotExists(conn, tableName, TableSchema.INDEX_LOOKUP);
            
            // Same check-then-create sequence as above, applied to the summary table.
            if (isOracle) {
                // Oracle: check if table exists, if not create it
                String checkTableSql = TableSchema.getCheckTableSql(summaryTableName);
                try (ResultSet rs = stmt.executeQuery(checkTableSql)) {
                    if (!rs.next() || rs.getInt(1) == 0) {
                        String createTableSql = SummaryTableSchema.getCreateSummaryTableSqlForOracle(summaryTableName);
                        stmt.executeUpdate(createTableSql);
                    }
                }
            } else {
                // Other databases: use standard CREATE TABLE IF NOT EXISTS
                String sql = SummaryTableSchema.getCreateSummaryTableSql(summaryTableName);
                stmt.executeUpdate(sql);
            }
            
            // Summary table index
            createIndexIfNotExists(conn, summaryTableName, SummaryTableSchema.INDEX_LOOKUP);
            
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to initialize table", ex);
        }
    }
    
   
    /**
     * Create index if it doesn't exist
     */
    private void createIndexIfNotExists(Connection conn, String tableName, String indexName) throws SQLException {
        // The product name is read again from this connection so the right catalogue query is
        // chosen.
        String databaseProductName = conn.getMetaData().getDatabaseProductName();
        
        // Table names should be uppercase in Oracle
        String actualTableName = isOracle ? tableName.toUpperCase() : tableName;
        
        String checkSql = TableSchema.getCheckIndexSql(actualTableName, indexName, databaseProductName);
        try(PreparedStatement checkStmt = conn.prepareStatement(checkSql)){
            try (ResultSet rs = checkStmt.executeQuery()) {
                int count = 0;
                if (rs.next()) {
                    try {
                        // Reads the count by its alias first. If the driver rejects that label it
                        // falls back to column 1, and if both fail the count stays 0 and creation
                        // is attempted.
                        count = rs.getInt("count");
                    } catch (SQLException e) {
                        try {
                            count = rs.getInt(1);
                        } catch (SQLException e2) {
                            // count stays 0, index creation is attempted
                        }
                    }
                }
                
                // The index is created only when the catalogue reports none with this name on the
                // table.
                if (count == 0) {
                    String createIndexSql = TableSchema.getCreateIndexSql(actualTableName, indexName);
                    try (Statement createIndexStmt = conn.createStatement()) {
                        createIndexStmt.executeUpdate(createIndexSql);
                    }
                }
            }
        }
    }
    
    
    // ========== Builder Pattern ==========
    
    public static Builder builder() {
        // Starts an empty Builder; nothing is validated until build().
        return new Builder();
    }
    
    /**
     * Every setting is optional except dataSource, which the constructor checks. Missing names and
     * ids get defaults there, and auto-initialization is off by default, so the tables must exist
     * beforehand unless it is enabled.
     */
    public static class Builder {
        private DataSource dataSource;
        private String tableName;
        private String summaryTableName;
        private String tenantId;
        private String accountId;
        private boolean autoInitializeTable = false;
        
        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }
        
        public Builder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }
        
        public Builder summaryTableName(String summaryTableName) {
            this.summaryTableName = summaryTableName;
            return this;
        }
        
        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }
        
        public Builder accountId(String accountId) {
            this.accountId = accountId;
            return this;
        }
        
        /**
         * When true, build() also creates any missing tables and indexes before returning.
         */
        public Builder autoInitializeTable(boolean autoInitializeTable) {
            this.autoInitializeTable = autoInitializeTable;
            return this;
        }
        
        /**
         * Does database work: a connection to detect Oracle, plus table and index creation when
         * auto-initialization is enabled.
         */
        public RelationalDBMemoryStore build() {
            return new RelationalDBMemoryStore(this);
        }
    }
}
