package co.velrezo.mobile;

/**
 * Operations of the framed JSON protocol, each with the MSG_OC code it travels under. A reply
 * carries the code of the request it answers.
 */
public enum SocketOperations {

    AuthenticateUser(0),
    LogOFFUser(1),
    ChangePassword(2),
    SendMessage(5),
    GetAllCompletedJobs(6),
    SendPosition(12),
    GetJobDetailsToShow(15),
    GetCurrentZoneDrivers(21),
    HeartBeat(25),
    DriverQueuePosition(28),
    PDAUpdateInformation(29),
    GetAvailableBiddingJobsByZone(30),
    GetAllAvailableBiddingJobs(31),
    BidForJob(32),
    UpdateDriverStatus(35),
    UpdateStatus(42),
    CreditCardPayment(45),
    GetCCDetailsToShow(48),
    GetVehicleDetails(49),
    CreateHackneyJob(50),
    ReLogin(52),
    GetAllCurrentJobs(53),
    GetAllVehicles(54),
    AssignVehicle(55),
    VerifyAssignedVehicle(56),

    // Pushes from the server. No request of the client carries these codes; they are fixed here
    // and the server must use the same ones. SendJobResponseAcknowledgement answers the offer
    // response (9).
    SendJobRequest(7),
    SendJobResponseAcknowledgement(9),
    ForceStatusChange(10),
    UpdateJobDetails(11),
    ForceLogout(13),
    BiddingJobAlert(33);

    private final int code;

    SocketOperations(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code no operation uses.
     */
    public static SocketOperations fromInt(int code) {
        for (SocketOperations operation : values()) {
            if (operation.code == code) {
                return operation;
            }
        }
        return null;
    }
}
