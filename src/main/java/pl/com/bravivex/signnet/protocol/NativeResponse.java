/*
 * Mutable response holder for a status, a list of signed strings and a list of log lines, filled
 * through setters. Its toString prints all three, including the full signed data.
 */
package pl.com.bravivex.signnet.protocol;

import java.util.List;

public class NativeResponse {
    /**
     * Stays null until setStatus is called.
     */
    private ResponseStatus status;
    private List<String> signedData;
    private List<String> logs;

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public void setSignedData(List<String> signedData) {
        this.signedData = signedData;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public List<String> getSignedData() {
        return signedData;
    }

    public List<String> getLogs() {
        return logs;
    }

    @Override
    public String toString() {
        return "NativeResponse(status=" + this.getStatus() + ", signedData=" + this.getSignedData() + ", logs=" + this.getLogs() + ")";
    }

}
