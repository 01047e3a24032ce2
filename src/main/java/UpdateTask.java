/**
 * Tasks form a singly linked list, newest first; there is no removal.
 */
public abstract class UpdateTask {
  private static UpdateTask head;
  private UpdateTask next;

  public void setVolume(int volume) {}

  public void setLoopCount(int loopCount) {}

  public void play() {}

  public void stop() {}

  /**
   * Registering the same task twice links it to itself and makes stopAll loop forever.
   */
  public static void register(UpdateTask task) {
    task.next = UpdateTask.head;
    UpdateTask.head = task;
  }

  public static void stopAll() {
    for (UpdateTask task = head; task != null; task = task.next) {
      task.stop();
    }
  }
}
