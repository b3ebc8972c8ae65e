package hermes;

/** Sends the user's answer to the tracked run's approval request (queued on HermesService). */
public final class ApprovalAnswerTask implements Runnable {
    public final HermesService service;
    public final String runId;
    public final String approvalId;
    public final boolean approve;

    public ApprovalAnswerTask(HermesService service, String runId, String approvalId, boolean approve) {
        this.service = service;
        this.runId = runId;
        this.approvalId = approvalId;
        this.approve = approve;
    }

    @Override
    public void run() {
        service.answerApproval(runId, approvalId, approve);
    }
}
