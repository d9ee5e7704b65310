// Stand-in for the platform's application metadata: its id (here the application number).
package kd.bos.entity;

public class AppInfo {
    private final String id;

    AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
