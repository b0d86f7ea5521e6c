package com.jieli.lib.dv.control.json.bean;

/**
 * Stand-in for the JieLi DV SDK's GET command (not served by any registry): a topic and an
 * operation.
 */
public class RequestCmd {
    private String topic;
    private String operation;

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTopic() {
        return topic;
    }

    public String getOperation() {
        return operation;
    }
}
