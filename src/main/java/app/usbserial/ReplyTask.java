/*
 * Finishes a call reply on the main thread. Kind 1 answers with the NOT_OPEN error, and every
 * other kind answers success with a null value.
 */
package app.usbserial;

import reply.CallReply;

public final class ReplyTask implements Runnable {
    public final int kind;
    public final CallReply result;

    public ReplyTask(CallReply result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                result.success(null);
                return;
            case 1:
                result.error("NOT_OPEN", "Порт не открыт", null);
                return;
            default:
                result.success(null);
        }
    }
}
