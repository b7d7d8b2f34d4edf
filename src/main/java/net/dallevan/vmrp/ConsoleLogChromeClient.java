/*
 * Sends each web console message to the holder's listener as a single line, such as
 * "app.js:12-ERROR boom", and returns true to mark the message as handled.
 */
package net.dallevan.vmrp;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.WebChromeClient;

// Each console message becomes one log line "<source>:<line>-<LEVEL> <message>".
public final class ConsoleLogChromeClient extends WebChromeClient {
    public final ListenerHolder holder;

    public ConsoleLogChromeClient(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        holder.listener.onLog(consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "-"
                + consoleMessage.messageLevel() + " " + consoleMessage.message());
        return true;
    }
}
