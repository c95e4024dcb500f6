package unnamed;

import java.util.TimerTask;

public final class CountdownTask extends TimerTask
{
    public long countdown;

    public CountdownTask(long cd)
    {
        countdown = cd;
    }

    public final void run()
    {
        if (System.currentTimeMillis() < countdown)
        {
            MainController.instance.getMainMenu().set(
                    0,
                    new StringBuffer().append("Waiting... (").append((countdown - System.currentTimeMillis()) / 1000).append("").toString(),
                    MainController.instance.offIcon);
        } else
        {
            SessionManager.connect();
            SessionManager.retryCount++;
        }
    }
}
