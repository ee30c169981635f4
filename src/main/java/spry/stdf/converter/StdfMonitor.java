package spry.stdf.converter;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.Consumer;

/**
 * Watches a folder and hands each file that arrives in it to a consumer, until interrupted.
 */
public class StdfMonitor implements Runnable
{
	/** How long a new file's size must stay the same before it counts as written. */
	private static final long SETTLE_MILLIS = 300;
	private final Path dir;
	private final PathMatcher filter;
	private final Consumer<Path> onNewFile;
	private final Consumer<Exception> onError;

	/**
	 * @param filter the files to hand on; null for every file
	 * @param onError told of a failure to watch; null prints it
	 */
	public StdfMonitor(Path dir, PathMatcher filter, Consumer<Path> onNewFile, Consumer<Exception> onError)
	{
		this.dir = dir;
		this.filter = filter;
		this.onNewFile = onNewFile;
		this.onError = onError;
	}

	/**
	 * Watches until the thread is interrupted.
	 */
	@Override
	public void run()
	{
		try (WatchService watcher = FileSystems.getDefault().newWatchService())
		{
			dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
			while (true)
			{
				WatchKey key = watcher.take();
				for (WatchEvent<?> event : key.pollEvents())
				{
					if (event.kind() != StandardWatchEventKinds.ENTRY_CREATE)
						continue;
					Path file = dir.resolve((Path) event.context());
					if (filter == null || filter.matches(file.getFileName()))
					{
						waitUntilWritten(file);
						onNewFile.accept(file);
					}
				}
				if (!key.reset())
					break;
			}
		}
		catch (InterruptedException stop)
		{
			// stopped
		}
		catch (IOException io)
		{
			if (onError != null)
				onError.accept(io);
			else
				io.printStackTrace();
		}
	}

	private static void waitUntilWritten(Path file) throws InterruptedException
	{
		long size = -1;
		try
		{
			while (Files.exists(file) && Files.size(file) != size)
			{
				size = Files.size(file);
				Thread.sleep(SETTLE_MILLIS);
			}
		}
		catch (IOException io)
		{
			// gone or unreadable: the consumer finds out
		}
	}
}
