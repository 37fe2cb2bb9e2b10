package ar.com.mineren.mobile.model;

import java.util.Date;

/**
 * One pending request to the server that queues downloads. type is "CBR" (close branches, json
 * holds the location), "AH" (asset history) or "ACR" (assets for counters recovery of a branch).
 * id stays null until the row is stored, so SyncTaskDAO.save lets SQLite assign it; entityId2 is
 * null when the task has no second entity.
 */
public class SyncTask {

    private Integer id;
    private String type;
    private int entityId;
    private Integer entityId2;
    private String json;
    private Date date;

    public SyncTask() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Integer getEntityId2() {
        return entityId2;
    }

    public void setEntityId2(Integer entityId2) {
        this.entityId2 = entityId2;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
