// Stand-in for the platform's bill form plugin base: the same plugin API as AbstractFormPlugin.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
