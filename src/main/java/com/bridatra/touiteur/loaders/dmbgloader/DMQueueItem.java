/*
 * Describes one queued DM fetch task: its account, paging cursor, timestamp and status. The status
 * is persisted as an integer code.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import java.util.HashMap;
import java.util.Map;

public interface DMQueueItem {
    public long getId();

    public long getTimestamp();

    public String getNextCursor();

    public DMQueueItem.TaskStatus getStatus();

    public String getAccount();

    public void setStatus(DMQueueItem.TaskStatus state);

    public void setNextCursor(String nextCursor);

    enum TaskStatus {
        NEW(1),
        IN_PROGRESS(2),
        DONE(3);

        /**
         * The number stored in the state column, which fromValue turns back into a constant.
         */
        int value ;
        private static Map map = new HashMap<>();

        TaskStatus(int value) {
            this.value = value;
        }

        static {
            // Runs once at class load, after all constants exist, so every status is in the map.
            for (TaskStatus pageType : TaskStatus.values()) {
                map.put(pageType.value, pageType);
            }
        }

        public static TaskStatus fromValue(int value) {
            return (TaskStatus) map.get(value);
        }
    }
}
