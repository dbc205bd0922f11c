/*
 * Checks whether a Python interpreter and the libraries needed by the table transformer are
 * available, first by running python --version and then by running a bundled check script in a
 * child process. runCheck does the work synchronously on the calling thread: it reads the script's
 * stdout itself while a helper thread drains stderr, then hands both texts to onCheckFinished.
 * onCheckFinished turns the exit code into the libsReady, libsMissing and message fields. Results
 * are also reported through the optional callback, so callers can either read the getters after
 * runCheck returns or react in the callback.
 */
package com.inet.pdfc.filter.baselinetable.tatr;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Helper class to check if all required libraries are present.
 */
public class PythonDependencyChecker {

  private Process process;

  @Nullable
  private Thread errorReader;

  private File scriptFile;

  /**
   * Both flags stay null until a check has finished; from then on they are always set as
   * opposites.
   */
  private Boolean libsReady = null;

  private Boolean libsMissing = null;

  private String message = "Python and library check is still running";

  private Consumer<PythonDependencyChecker> callback;

  /**
   * @return {@code true} when all required libraries are installed.
   */
  public Boolean getLibsReady() {
    return libsReady;
  }

  /**
   * @return {@code true} when any required libraries are missing. The state is {@code null} while a check is running.
   */
  public Boolean getLibsMissing() {
    return libsMissing;
  }

  /**
   * @return the message on the Python installation state of the runtime.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Sets the callback to fire the result.
   *
   * @param callback the callback
   */
  public void setCallback(@Nonnull Consumer<PythonDependencyChecker> callback) {
    this.callback = callback;
  }

  /**
   * Runs a new check.
   */
  @SuppressWarnings("resource")
  @SuppressFBWarnings(value = "COMMAND_INJECTION",
      justification = "The command is fixed and gerated by code. There is no user interaction or configuration that may modify this command.")
  public synchronized void runCheck(boolean checkOnly) throws Exception {
    if (process != null) {
      process.destroy();
      if (errorReader != null) {
        errorReader.interrupt();
      }
      errorReader = null;
    }

    // The plain executable name is resolved through the PATH; if it cannot be started, start()
    // throws an IOException to the caller.
    String command = OS.isWindows() ? "python.exe" : "python";
    Process pythonTest = new ProcessBuilder(command, "--version").start();
    pythonTest.waitFor(5, TimeUnit.SECONDS);
    int exitValue = pythonTest.exitValue();
    pythonTest.destroy();
    // A non-zero version exit code ends the check early with the no-Python message, without
    // extracting or running the script.
    if (exitValue != 0) {
      libsReady = false;
      libsMissing = true;
      this.message = BaselineTablePlugin.MSG.getMsg("error.noPython");
      if (callback != null) {
        callback.accept(this);
      }
      return;
    }

    if (scriptFile == null) {
      scriptFile = File.createTempFile("TATRCheck", "py");

      try (InputStream pythonScript = getClass().getResourceAsStream("checklibs.py");
          OutputStream outStream = new FileOutputStream(scriptFile)) {
        IOFunctions.copyData(pythonScript, outStream);
      }
    }

    // The -u option makes Python write stdout unbuffered, so its output is read as it is produced.
    process = checkOnly ? new ProcessBuilder(command, "-u", scriptFile.getPath(), "--check-only").start()
        : new ProcessBuilder(command, "-u", scriptFile.getPath()).start();
    try {
      StringBuilder errorMessage = new StringBuilder();
      StringBuilder infoMessage = new StringBuilder();
      process.onExit().whenComplete((t, u) -> onCheckFinished(infoMessage, errorMessage));

      // stderr is drained on its own thread while this thread reads stdout, so a full pipe cannot
      // stall the child process.
      errorReader = new Thread(() -> {
        Thread.currentThread().setName("Error stream reader");
        try (InputStream errorStream = process.getErrorStream()) {
          int nextByte;
          while ((nextByte = errorStream.read()) >= 0) {
            errorMessage.append((char)nextByte);
          }
        } catch (IOException e) {
          PDFCCore.LOGGER_COMPARE.error(e);
        }
      });
      errorReader.start();

      try (InputStream eventStream = process.getInputStream()) {
        int nextByte;
        while ((nextByte = eventStream.read()) >= 0) {
          infoMessage.append((char)nextByte);
        }
      } catch (IOException e) {
        PDFCCore.LOGGER_COMPARE.error(e);
      }
      // Waits at most 5 seconds in check-only mode and 5 minutes otherwise.
      process.waitFor(5, checkOnly ? TimeUnit.SECONDS : TimeUnit.MINUTES);
      onCheckFinished(infoMessage, errorMessage);
    } finally {
      // Clearing process here makes the onExit hook return early if it fires after this point.
      process.destroy();
      process = null;
    }
  }

  private void onCheckFinished(@Nonnull StringBuilder infoMessage, @Nonnull StringBuilder errorMessage) {
    if (process == null) {
      return;
    }
    int exitValue = process.exitValue();
    if (exitValue == 0) {
      this.message = null;
      libsMissing = false;
      libsReady = true;

    } else {
      libsReady = false;
      libsMissing = true;
      // On failure the message holds stderr first, then stdout.
      this.message = errorMessage + "\n" + infoMessage;
    }
    scriptFile.delete();
    errorReader = null;
    if (callback != null) {
      callback.accept(this);
    }
  }
}
