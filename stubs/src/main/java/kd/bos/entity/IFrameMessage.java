// Stand-in for the platform's message posted into an iframe: type, target origin and content.
package kd.bos.entity;

public class IFrameMessage {
    private String type;
    private String origin;
    private Object content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
