package app.drawer;

/** Receives the answer of a yes/no step (boxed), e.g. a permission or a confirmation. */
public interface AnswerListener {
    void onResult(Object result);
}
