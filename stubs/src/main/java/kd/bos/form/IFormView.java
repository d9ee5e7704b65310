// Stand-in for the platform's form view as a plugin sees it (see FormView).
package kd.bos.form;

public interface IFormView {
    void close();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void returnDataToParent(Object data);

    void setVisible(Boolean visible, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);
}
