// Stand-in for the platform's client proxy of a view: calls a method of a front-end control.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);
}
