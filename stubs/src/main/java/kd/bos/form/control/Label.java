// Stand-in for the platform's label control.
package kd.bos.form.control;

public interface Label {
    void setText(String text);
}
