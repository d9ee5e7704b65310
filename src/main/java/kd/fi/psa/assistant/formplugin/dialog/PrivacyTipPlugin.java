/*
 * Shows a privacy tip whose behavior is set by the opener's custom parameters: a non-blank htmlTip
 * replaces the label text, and a non-blank nobtn hides the OK button. Clicking OK returns
 * "visiablePrivacy" to the parent and closes, which triggers the opener's close callback.
 */
package kd.fi.psa.assistant.formplugin.dialog;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PrivacyTipPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";
    private static final String TIP = "tip";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String htmlTip = (String) fsp.getCustomParam("htmlTip");
        if (StringUtils.isNotBlank(htmlTip)) {
            Label label = this.getControl(TIP);
            label.setText(htmlTip);
        }
        // Any non-blank value hides the button, so "false" hides it just as "true" does.
        String nobtn = (String) Optional.ofNullable(fsp.getCustomParam("nobtn")).orElse("");
        if (StringUtils.isNotBlank(nobtn)) {
            this.getView().setVisible(Boolean.FALSE, BTNOK);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTNOK.equals(key)) {
            // Data is returned before closing so that the parent's callback receives it.
            this.getView().returnDataToParent("visiablePrivacy");
            this.getView().close();
        }
    }

}
