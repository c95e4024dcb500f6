package unnamed;

import java.util.TimerTask;

public final class CountdownTask extends TimerTask
{
    public long countdown;
    // MicroEmulator's timer runs a periodic task again after the task cancelled itself
    private boolean connected;

    public CountdownTask(long cd)
    {
        countdown = cd;
    }

    // MicroEmulator's timer keeps a periodic task that has run once, whoever cancels it
    public final boolean cancel()
    {
        connected = true;
        return super.cancel();
    }

    public final void run()
    {
        if (connected)
        {
            return;
        }
        if (System.currentTimeMillis() < countdown)
        {
            MainController.instance.getMainMenu().set(
                    0,
                    new StringBuffer().append("Waiting... (").append((countdown - System.currentTimeMillis()) / 1000).append(")").toString(),
                    MainController.instance.offIcon);
        } else
        {
            connected = true;
            SessionManager.connect();
            SessionManager.retryCount++;
        }
    }
}
