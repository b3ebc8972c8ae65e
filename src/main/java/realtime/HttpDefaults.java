package realtime;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class HttpDefaults {
    public static final a0.r_2 jsonMediaType;
    public static final a0.v_2 httpClient;

    static {
        Pattern pattern = a0.r_2.d;
        jsonMediaType = i0.k_2.s("application/json");
        // One client built at class load and shared by every caller, with 10, 60 and a 30-second
        // "timeout" value.
        a0.u_2 builder = new a0.u_2();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.b(10L, unit);
        builder.c(60L, unit);
        builder.y = b0.b_2.b("timeout", 30L, unit);
        httpClient = new a0.v_2(builder);
    }
}
