/*
 * Runs commands with Runtime.exec and returns their standard output as text. The single-string
 * form splits on whitespace without a shell, and the array form passes each argument unchanged.
 * Standard error is drained and discarded, and the exit code does not reach the result.
 */
package app.main;

import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ShellServiceImpl extends ShellService.ShellServiceStub{
    public static  String readProcessOutput(Process process) throws IOException, InterruptedException{
        StringBuilder output = new StringBuilder();
        // The error output is read and dropped on its own thread; left unread, a full error pipe
        // blocks the command and the call never returns.
        final InputStream errorStream = process.getErrorStream();
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (errorStream.read(buffer) != -1) {
                }
            } catch (IOException ignored) {
            }
        }).start();
        InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String line;
        // Every line gets "\n" appended, so non-empty output always ends with a newline and a
        // silent command returns an empty string.
        while ((line = bufferedReader.readLine()) != null) {
            output.append(line).append("\n");
        }

        inputStreamReader.close();
        // The call waits for the process only after standard output has ended, so it returns once
        // the command has exited.
        process.waitFor();

        return output.toString();
    }
    @Override
    public final String execCommand(String cmd) throws RemoteException {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(cmd);
            return readProcessOutput(process);
        } catch (IOException | InterruptedException e) {
            // Start-up and I/O failures surface to the binder caller as a RemoteException with no
            // message.
            throw new RemoteException();
        }
    }

    @Override
    public final String execCommandArray(String[] cmds){
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(cmds);
            return readProcessOutput(process);
        } catch (IOException | InterruptedException e) {
            // The array form wraps failures in an unchecked RuntimeException carrying the cause.
            throw new RuntimeException(e);
        }
    }
}
