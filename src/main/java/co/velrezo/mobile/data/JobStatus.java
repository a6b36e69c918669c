package co.velrezo.mobile.data;

/**
 * Where the driver is with a job, in the order the jobs screen moves through it. Enums are
 * Serializable, which the jobs screen relies on when it saves its state.
 */
public enum JobStatus {
    Assigned,
    At_Pick_Up,
    OnBoard,
    Next_Destination,
    Completed
}
