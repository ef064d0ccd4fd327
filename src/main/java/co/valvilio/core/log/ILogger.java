package co.valvilio.core.log;

/**
 * Logging interface: one method per level.
 */
public interface ILogger
{
    int currentLevel();

    void d(String msg, Object... args);

    void e(String msg, Object... args);

    void e(Throwable tr);

    void e(Throwable tr, String msg, Object... args);

    void error(String msg, Object... args);

    String getLogLine();

    void i(String msg, Object... args);

    void s(String msg, Object... args);

    void setTag(String tag);

    void user(String msg, Object... args);

    void v(String msg, Object... args);

    void w(String msg, Object... args);

    void x(String msg, Object... args);
}
