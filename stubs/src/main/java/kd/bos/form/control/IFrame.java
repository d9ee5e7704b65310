// Stand-in for the platform's iframe control: its page address and messages posted into it.
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;

public interface IFrame {
    void setSrc(String src);

    void postMessage(IFrameMessage message);
}
