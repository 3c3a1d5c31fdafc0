package cc.diffusion.progression.ws.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.task.Task;

import org.junit.Test;

public class RecordRulesTest {

    private static Task task(Long id, String uid) {
        Task task = new Task();
        task.setId(id);
        task.setUID(uid);
        return task;
    }

    @Test
    public void recordsAreEqualByPositiveIdElseByUid() {
        assertEquals(task(5L, "a"), task(5L, "b"));
        assertNotEquals(task(5L, "a"), task(6L, "a"));
        assertEquals(task(null, "u1"), task(7L, "u1"));
        assertEquals(task(0L, "u1"), task(0L, "u1"));
        Task noKeys = task(null, null);
        assertFalse(noKeys.equals(noKeys));
    }

    @Test
    public void refsMatchByUidUnlessIdsDisagree() {
        assertEquals(new RecordRef(RecordType.TASK, "u", 0), new RecordRef(RecordType.TASK, "u", 4));
        assertNotEquals(new RecordRef(RecordType.TASK, "u", 3), new RecordRef(RecordType.TASK, "u", 4));
        assertNotEquals(new RecordRef(RecordType.TASK, null, 4), new RecordRef(RecordType.CLIENT, null, 4));
        assertNotEquals(new RecordRef(RecordType.TASK, null, 0), new RecordRef(RecordType.TASK, null, 0));
    }

    @Test
    public void typeNamesMapToRecordTypes() {
        assertEquals(RecordType.DYNAMIC_ENTITY, RecordType.getRecordType("DynamicEntityTruck"));
        assertEquals(RecordType.HUMAN_RESOURCE, RecordType.getRecordType("HumanResource"));
        assertEquals(RecordType.TASK_TYPE, RecordType.getRecordType("TxType"));
        assertEquals(RecordType.TASK_TYPE, RecordType.getRecordType("task_type"));
        assertTrue(new Client().getRecordType() == RecordType.CLIENT);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeNameIsRefused() {
        RecordType.getRecordType("TaskType");
    }

    @Test
    public void propertyValuesReadKnownNamesAndBeanPaths() {
        Task task = task(9L, "t9");
        task.setSummary("Leak");
        assertEquals(9L, task.getPropertyValue("ID"));
        assertEquals("t9", task.getPropertyValue("Uid"));
        assertEquals(RecordType.TASK, task.getPropertyValue("recordType"));
        assertEquals("Leak", task.getPropertyValue("summary"));
        try {
            task.getPropertyValue("noSuchThing");
            throw new AssertionError("an unknown property must be refused");
        } catch (RuntimeException e) {
            assertEquals("Invalid property path: noSuchThing", e.getMessage());
        }
    }
}
