package spry.ui;

class QuickEditApp$1 implements Runnable {
    final DataFileView[] viewHolder;
    final QuickEditApp app;

    QuickEditApp$1(QuickEditApp application, DataFileView[] viewHolder) {
        super();
        // Runnable has no return value, so the new view is handed back through element 0 of the
        // caller's array.
        app = application;
        this.viewHolder = viewHolder;
    }

    public void run() {
        viewHolder[0] = new DataFileView();
    }
}
