// Stand-in for the platform's form plugin base: holds the view (set by the host), finds controls through it,
// takes the keys given to addClickListeners (the host plays clicks by key), and has empty event methods for
// plugins to override.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    // Host side.
    public void setView(IFormView view) {
        this.view = view;
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void click(EventObject e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
