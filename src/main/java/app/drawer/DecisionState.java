package app.drawer;

/** Steps of the decision screen: showing the question, sending an answer, answered. */
public enum DecisionState {
    DEFAULT,
    SENDING,
    ANSWERED
}
