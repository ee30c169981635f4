package spry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Runs code on the event thread and answers the dialogs a window test opens.
 */
public class SwingDialogs {
	public static final Set<Window> answeredDialogs = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Hands the next dialog that shows to the answer, on the event thread; gives what it returns. */
	public static CompletableFuture<String> answerDialog(Function<JDialog, String> answer) {
		CompletableFuture<String> answered = new CompletableFuture<String>();
		new Thread(() -> {
			for (int i = 0; i < 200 && !answered.isDone(); i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && !answeredDialogs.contains(window)) {
						SwingUtilities.invokeLater(() -> {
							if (!answered.isDone() && answeredDialogs.add(window))
								answered.complete(answer.apply((JDialog) window));
						});
						break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
		return answered;
	}

	public static <T extends Component> T find(Container container, Class<T> type) {
		List<T> found = all(container, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The components of the type, in the order a depth-first walk meets them. */
	public static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** Closes a message dialog, giving its message, or answers an input dialog with the text. */
	public static Function<JDialog, String> optionPane(String input) {
		return dialog -> {
			JOptionPane pane = find(dialog, JOptionPane.class);
			if (input != null)
				pane.setInputValue(input);
			pane.setValue(JOptionPane.OK_OPTION);
			return String.valueOf(pane.getMessage());
		};
	}
}
