/**
 * Tasks form a singly linked list, newest first; there is no removal.
 */
public abstract class UpdateTask {
  private static UpdateTask head;
  private UpdateTask next;

  public void onKeyRelease(int key) {}

  public void onKeyPress(int key) {}

  public void onShow() {}

  public void tick() {}

  /**
   * Registering the same task twice links it to itself and makes tickAll loop forever.
   */
  public static void register(UpdateTask task) {
    task.next = UpdateTask.head;
    UpdateTask.head = task;
  }

  public static void tickAll() {
    for (UpdateTask task = head; task != null; task = task.next) {
      task.tick();
    }
  }
}
