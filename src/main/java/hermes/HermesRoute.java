package hermes;

/**
 * Something that routes a request of the agent to where it is handled (the action group's kind 7
 * calls it with two strings and returns its answer). No implementation exists yet.
 */
public interface HermesRoute {
    Object route(String first, String second);
}
