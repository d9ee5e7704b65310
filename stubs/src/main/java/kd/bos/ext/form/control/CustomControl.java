// Stand-in for the platform's custom (front-end component) control: setData sends data to the component.
package kd.bos.ext.form.control;

public interface CustomControl {
    void setData(Object data);
}
