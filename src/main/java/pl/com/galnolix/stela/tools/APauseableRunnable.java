package pl.com.galnolix.stela.tools;

/**
 * Watek roboczy z mozliwoscia zapauzowania pracy.
 *
 */
public abstract class APauseableRunnable implements Runnable {

	private volatile boolean stopped = false;
	private volatile boolean paused = false;
	private volatile boolean pausedDone = false;
	private volatile boolean finished = false;
	private final int loopDelayMs;

	/**
	 * Watek roboczy z mozliwoscia zapauzowania pracy.
	 *
	 * @param loopDelayMs milisekundy pomiedzy wywolaniem zdarzenia onLoopEvent()
	 */
	protected APauseableRunnable(int loopDelayMs) {
		this.loopDelayMs = loopDelayMs;
	}

	/**
	 * Zdarzenie. Sygnalizuje iteracje dzialania; w nim wykonywana jest praca
	 * roboczego.
	 */
	protected abstract void onLoopEvent();

	/**
	 * Zdarzenie wywolywane przy zatrzymaniu pracy.
	 */
	protected void onStopEvent() {
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	/**
	 * Tworzy pauze w dzialaniu roboczego i czeka do momentu aż nastąpi
	 * zapauzowanie.
	 */
	public void pauseAndWait() {
		// Polls every 5 ms until the worker confirms the pause or has ended. Calling this from the worker
		// thread itself never returns, since only run() sets pausedDone.
		setPaused(true);
		while (!isPausedDone() && !finished) {
			TTools.sleep(5);
		}
	}

	private synchronized void setPausedDone(boolean pausedDone) {
		this.pausedDone = pausedDone;
	}

	private synchronized boolean isPausedDone() {
		return pausedDone;
	}

	public synchronized void setPaused(boolean paused) {
		if (paused) {
			// pausedDone is cleared before pausing, so pauseAndWait waits for a fresh confirmation
			// rather than one left over from an earlier pause.
			this.pausedDone = false;
		}
		this.paused = paused;
	}

	public synchronized boolean isStopped() {
		return stopped;
	}

	/**
	 * Zatrzymuje dzialanie roboczego.
	 */
	public synchronized void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		// The delay is slept in 10 ms steps, e.g. 255 ms gives 25 steps and the 5 ms remainder is
		// dropped. Below 10 ms, n is 0 and onLoopEvent runs with no sleep at all unless paused.
		int n = loopDelayMs / 10;
		try {
			mainLoop:
			for (;;) {
				for (int i = 0; i < n || (i == 0 && isPaused()); i++) {
					Thread.sleep(10);
					if (isPaused()) {
						// While paused, every step confirms the pause and restarts the count, so
						// onLoopEvent never runs during a pause.
						setPausedDone(true);
						if (isStopped()) {
							break mainLoop;
						}
						// w czasie pauzy odliczanie zaczyna sie od nowa
						continue mainLoop;
					} else {
						if (isStopped()) {
							break mainLoop;
						}
					}
				}
				onLoopEvent();
				if (isStopped()) {
					break mainLoop;
				}
			}
			onStopEvent();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			finished = true;
		}
	}

}
