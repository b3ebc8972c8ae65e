package app.drawer;

public abstract class Defaults {
    /**
     * One shared instance, built with argument 1 when the class first loads.
     */
    public static final M.p_2 dispatcher = new M.p_2(1);
}
