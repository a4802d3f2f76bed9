package com.evrolia.hdt.epl.perfmark;

import com.google.common.io.CharSink;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.perfmark.Link;
import io.perfmark.PerfMark;
import io.perfmark.StringFunction;
import io.perfmark.TaskCloseable;
import io.perfmark.impl.MarkHolder;
import io.perfmark.impl.Storage;
import io.perfmark.tracewriter.TraceEventWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * See {@link PerfMark}
 */
public class PerfMarkLogging {

	private static final Logger logger = Logger.getLogger(PerfMarkLogging.class);
	private static final Gson gson = new Gson();

	public static void start() {
		PerfMark.setEnabled(true);
	}

	public static void stop() {
		PerfMark.setEnabled(false);
	}

	public static void writeTraceData(CharSink sink) throws IOException {
		try (Writer writer = sink.openBufferedStream()) {
			TraceEventWriter.writeTraceEvents(writer);
		}
	}

	public static void writeTraceData(CharSink sink, Map<String, String> metadata) throws IOException {
		StringWriter stringWriter = new StringWriter();
		writeTraceData(new CharSink() {
			@Override
			public Writer openStream() throws IOException {
				return stringWriter;
			}
		});

		String traceData = stringWriter.toString();
		JsonObject json = gson.fromJson(traceData, JsonElement.class).getAsJsonObject();
		JsonObject jsonMetadata = gson.toJsonTree(metadata).getAsJsonObject();
		json.add("metadata", jsonMetadata);
		try (Writer writer = sink.openBufferedStream()) {
			gson.toJson(json, writer);
		}
	}

	public static void clear() {
		try {

			Field allMarkHoldersField = Storage.class.getDeclaredField("allMarkHolders");
			allMarkHoldersField.setAccessible(true);
			@SuppressWarnings("unchecked")
			ConcurrentMap<?, Boolean> allMarkHolders = (ConcurrentMap<?, Boolean>) allMarkHoldersField.get(Storage.class);

			for (Object markHolderEntry : allMarkHolders.keySet()) {
				Field markHolderRefField = markHolderEntry.getClass().getDeclaredField("markHolderRef");
				markHolderRefField.setAccessible(true);
				Reference<?> markHolderRef = (Reference<?>) markHolderRefField.get(markHolderEntry);
				MarkHolder markHolder = (MarkHolder) markHolderRef.get();
				markHolder.resetForTest();
			}

		} catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public static boolean isEnabled() {
		try {
			Class<?> perfMarkImpl = Class.forName("io.perfmark.impl.SecretPerfMarkImpl$PerfMarkImpl");
			Field actualGenerationField = perfMarkImpl.getDeclaredField("actualGeneration");
			actualGenerationField.setAccessible(true);
			long actualGeneration = (long) actualGenerationField.get(perfMarkImpl);
			Method isEnabledMethod = perfMarkImpl.getDeclaredMethod("isEnabled", long.class);
			isEnabledMethod.setAccessible(true);
			return (boolean) isEnabledMethod.invoke(perfMarkImpl, actualGeneration);
		} catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Signals that we started work on something
	 */
	public static void startTask(String taskName) {
		PerfMark.startTask(taskName);
	}

	/**
	 * Same as {@link #startTask(String)}, but without allocating a String object
	 */
	public static <T> void startTask(T taskNameObject, StringFunction<? super T> taskNameFunction) {
		PerfMark.startTask(taskNameObject, taskNameFunction);
	}

	/**
	 * Same as {@link #startTask(String)}, but the task gets stopped when the
	 * result of this method gets closed. You can use it in a try-with-resources
	 * block like this:
	 * <code>try (TaskCloseable unused = PerfMarkLogging.traceTask("task name")) { // doing something }</code>
	 */
	public static TaskCloseable traceTask(String taskName) {
		return PerfMark.traceTask(taskName);
	}

	/**
	 * Variant of {@link #traceTask(String)} without allocating a string object
	 */
	public static <T> TaskCloseable traceTask(T taskNameObject, StringFunction<? super T> taskNameFunction) {
		return PerfMark.traceTask(taskNameObject, taskNameFunction);
	}

	/**
	 * Signals we ended work
	 */
	public static void stopTask() {
		PerfMark.stopTask();
	}

	/**
	 * Use in case you want to link tasks together
	 */
	public static Link linkOut() {
		return PerfMark.linkOut();
	}

	/**
	 * Use in case you want to link tasks together
	 */
	public static void linkIn(Link link) {
		PerfMark.linkIn(link);
	}

	/**
	 * A tag can provide some extra information to a task or attach the task to
	 * another (by reusing the same tag over different tasks). The tag will be
	 * attached to the task that was created before this tag call.
	 */
	public static void attachStringTag(String tagName, String tagValue) {
		PerfMark.attachTag(tagName, tagValue);
	}

	/**
	 * Like {@link #attachStringTag(String, String)}, but with a long value
	 */
	public static void attachLongTag(String tagName, long tagValue) {
		PerfMark.attachTag(tagName, tagValue);
	}

	/**
	 * Like {@link #attachStringTag(String, String)}, but uses the given
	 * {@link StringFunction} to prevent allocating objects when the method does
	 * not get called
	 */
	public static <T> void attachStringTag(String tagName, T tagObject, StringFunction<? super T> stringFunction) {
		PerfMark.attachTag(tagName, tagObject, stringFunction);
	}

	private PerfMarkLogging() {
		// Not to be instantiated
	}

}
