package app.drawer;

/** Steps of the decision screen: showing the question, sending an answer (DEFAULT, as ThreeArgAction 3 sets it), answered. */
public enum DecisionState {
    OPEN,
    DEFAULT,
    ANSWERED
}
