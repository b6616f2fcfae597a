/*
 * Checks RelationalDBMemoryStore on in-memory H2: message kinds survive storage, order is kept,
 * reads can be limited to the newest entries, and data is split by tenant. Updates replace
 * messages, saving a summary replaces the previous one, and deletes remove messages or the
 * summary. A second test writes many rows through one store and then adds through a fresh copy of
 * the store's classes on the same database, expecting the new conversation to hold exactly one
 * message.
 */
package kd.ai.nova.core.store.memory.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import kd.ai.nova.core.FreshClassLoader;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.PdfFileContent;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.tool.ToolExecutionRequest;

class RelationalDBMemoryStoreTest {

    /**
     * Builds a new store on a named in-memory H2 database. DB_CLOSE_DELAY=-1 keeps that database
     * alive after its connections close, so stores built with the same name share rows.
     */
    private static RelationalDBMemoryStore store(String db, String tenant) {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        return RelationalDBMemoryStore.builder().dataSource(dataSource).tenantId(tenant).autoInitializeTable(true).build();
    }

    @Test
    void storesMessagesOfEveryKindAndSummaries() {
        RelationalDBMemoryStore store = store("memory", "t1");
        ToolExecutionRequest call = ToolExecutionRequest.builder().id("c1").name("weather").arguments("{\"city\":\"Paris\"}").build();
        ToolExecutionResultMessage result = new ToolExecutionResultMessage("c1", "weather", "sunny");
        // One message of each stored kind, including a tool-call turn followed by its result.
        List<ChatMessage> messages = List.of(
                new SystemMessage("be brief"),
                new UserMessage("weather in Paris?"),
                new UserMessage(ImageContent.from("data:image/png;base64,iVBORw0KGgo=")),
                new UserMessage(PdfFileContent.from("data:application/pdf;base64,JVBERi0=")),
                AiMessage.builder().toolExecutionRequests(List.of(call)).build(),
                result,
                AiMessage.from("It is sunny."));

        // Adds one message on its own and the rest as a batch. The ToolResponseMessage below
        // becomes the eighth entry.
        store.addMessage("conv", messages.get(0));
        store.addMessages("conv", messages.subList(1, messages.size()));
        store.addMessage("conv", new ToolResponseMessage(List.of(result, new ToolExecutionResultMessage("c2", "time", "noon"))));

        List<ChatMessage> read = store.getMessages("conv");
        // The first seven come back in insertion order, followed by the bundle.
        assertEquals(messages, read.subList(0, messages.size()));
        ToolResponseMessage bundle = (ToolResponseMessage) read.get(messages.size());
        assertEquals(List.of(result, new ToolExecutionResultMessage("c2", "time", "noon")), bundle.getMessages());
        // Limiting the read to 2 returns the newest two, oldest first: the final answer, then the
        // bundle.
        List<ChatMessage> lastTwo = store.getMessages("conv", 2);
        assertEquals(AiMessage.from("It is sunny."), lastTwo.get(0));
        assertTrue(lastTwo.get(1) instanceof ToolResponseMessage);
        assertEquals(8, store.getTotalMessageCount("conv"));
        // The same conversation id under tenant t2, on the same database, holds nothing.
        assertEquals(0, store("memory", "t2").getTotalMessageCount("conv"));

        // updateMessages replaces the whole conversation rather than appending to it.
        store.updateMessages("conv", List.of(new UserMessage("restart"), AiMessage.from("ok")));
        assertEquals(List.of(new UserMessage("restart"), AiMessage.from("ok")), store.getMessages("conv"));

        assertNull(store.getSummary("conv"));
        store.saveSummary("conv", "first");
        // The second save replaces the first, so only one summary is kept.
        store.saveSummary("conv", "second");
        assertEquals("second", store.getSummary("conv"));
        store.deleteSummary("conv");
        assertNull(store.getSummary("conv"));

        store.deleteMessages("conv");
        assertTrue(store.getMessages("conv").isEmpty());
        assertEquals(0, store.getTotalMessageCount("conv"));
    }

    @Test
    void aSecondProcessAddsRightAfterAFirstStoredManyMessages() throws Exception {
        // Writes 5,000 rows into conversation a on the shared database through the first store.
        store("shared", "t1").updateMessages("a", Collections.nCopies(5_000, new UserMessage("hi")));
        // A second copy of the store's classes, with its own statics, stands in for the second process.
        ClassLoader secondProcess = new FreshClassLoader(RelationalDBMemoryStore.class);
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:shared;DB_CLOSE_DELAY=-1");
        // The copied class differs from the test's own class, so its builder cannot be cast and is
        // driven by reflection. ChatMemoryStore comes from the parent loader, so the built store
        // can be cast to it.
        Object builder = secondProcess.loadClass(RelationalDBMemoryStore.class.getName()).getMethod("builder").invoke(null);
        builder.getClass().getMethod("dataSource", DataSource.class).invoke(builder, dataSource);
        ChatMemoryStore second = (ChatMemoryStore) builder.getClass().getMethod("build").invoke(builder);

        second.addMessage("b", new UserMessage("hi"));
        // After a's 5,000 rows, conversation b must still count exactly one message.
        assertEquals(1, second.getTotalMessageCount("b"));
    }
}
