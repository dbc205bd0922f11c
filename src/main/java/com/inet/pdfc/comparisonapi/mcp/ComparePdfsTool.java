/*
 * Implements an MCP tool that compares two PDFs given as download references. execute checks the
 * arguments and resolves the profile first, then downloads both files. createComparison builds a
 * new comparison persistence, uploads both documents, rejects password-protected ones and starts
 * the comparison in the background. awaitComparison blocks for a bounded time, after which the
 * inherited buildComparisonResult reports whatever state the comparison has reached. Quota,
 * download and password problems become error results, while invalid arguments or an unknown
 * profile surface as IllegalArgumentException.
 */
package com.inet.pdfc.comparisonapi.mcp;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.plugin.webapi.api.mcp.McpCallContext;
import com.inet.plugin.webapi.api.mcp.McpToolResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MCP tool "compare_pdfs": downloads both PDFs from their download urls, compares them on this server and
 * summarizes the result.
 */
class ComparePdfsTool extends ComparisonToolBase {

  /** The profile used if the caller does not name one. */
  static final String DEFAULT_PROFILE_ID = GUID.valueOf("textandstyles").toString();

  /**
   * Fetches the PDFs; the constructor that takes it lets another downloader be supplied.
   */
  private final PdfDownloader uploadStore;

  ComparePdfsTool()
  {
    this(new PdfDownloader());
  }

  ComparePdfsTool( @Nonnull PdfDownloader uploadStore )
  {
    // Rejects null at construction, so execute never has to check it.
    this.uploadStore = Objects.requireNonNull(uploadStore);
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getName()
   */
  @Override
  public String getName()
  {
    return "compare_pdfs";
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getDescription()
   */
  @Override
  public String getDescription()
  {
    return "Compares two PDF documents with i-net PDFC and summarizes the differences. "
        + "Pass the earlier version as 'original' and the newer version as 'revised'. "
        + "Both PDFs are uploaded to this i-net PDFC server for the comparison. "
        + "Returns the number of content changes and of formatting or layout changes, "
        + "the first differences and a link that opens the interactive comparison in the browser. "
        + "If the comparison takes longer, it returns a comparison_id for get_comparison_result.";
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getInputSchema()
   */
  @Override
  public Map<String, Object> getInputSchema()
  {
    // JSON schema for one file reference; execute reads download_url and the optional file_name
    // from it.
    Map<String, Object> fileRef = Map.of(
        "type", "object",
        "properties", Map.of(
            "download_url", Map.of("type", "string"),
            "file_id", Map.of("type", "string"),
            "mime_type", Map.of("type", "string"),
            "file_name", Map.of("type", "string")
        ),
        "required", List.of("download_url", "file_id"),
        "additionalProperties", Boolean.FALSE
    );
    // Both documents point to the shared definition through $ref, and additionalProperties false
    // rejects unknown keys at the schema level.
    return Map.of(
        "type", "object",
        "$defs", Map.of("OpenAIFile", fileRef),
        "properties", Map.of(
            "original", Map.of("$ref", "#/$defs/OpenAIFile"),
            "revised", Map.of("$ref", "#/$defs/OpenAIFile"),
            "profile", Map.of(
                "type", "string",
                "description", "Optional name or ID of the comparison profile, see list_comparison_profiles. "
                    + "Default: " + DEFAULT_PROFILE_ID + " (Text with styles).")
        ),
        "required", List.of("original", "revised"),
        "additionalProperties", Boolean.FALSE
    );
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#getMeta()
   */
  @Override
  public Map<String, Object> getMeta()
  {
    // Marks original and revised as file parameters in the tool metadata under the
    // openai/fileParams key.
    return Map.of("openai/fileParams", List.of("original", "revised"));
  }

  /**
   * @see com.inet.plugin.webapi.api.mcp.McpTool#isReadOnly()
   */
  @Override
  public boolean isReadOnly()
  {
    // Not read-only, because each call creates and stores a new comparison on the server.
    return false;
  }

  @Override
  McpToolResult execute( @Nonnull Map<String, Object> arguments, @Nonnull McpCallContext context, @Nonnull GUID user ) throws Exception
  {
    // A missing or blank url throws before anything is downloaded.
    String originalUrl = getDownloadUrl(arguments, "original");
    String revisedUrl = getDownloadUrl(arguments, "revised");
    // Resolved before downloading, so an unknown profile fails without any download.
    ProfilePersistence profile = resolveProfile(user, arguments.get("profile"));
    // Try-with-resources closes both downloads after the result is built; without a file_name,
    // "original.pdf" or "revised.pdf" is handed to deriveFileName as the fallback.
    try (PdfDownloader.DownloadedPdf original = uploadStore.download(originalUrl, PdfDownloader.deriveFileName(getFileName(arguments, "original"), "original.pdf"));
        PdfDownloader.DownloadedPdf revised = uploadStore.download(revisedUrl, PdfDownloader.deriveFileName(getFileName(arguments, "revised"), "revised.pdf"))) {
      ComparisonJob job;
      try {
        job = createComparison(user, original, revised, profile);
      } catch (QuotaExceededException e) {
        // Quota limits reach the caller as a tool error rather than as an exception.
        return McpToolResult.error(e.getMessage());
      }
      if (job == null) {
        // Null from createComparison means a password-protected document, and that comparison has
        // already been removed.
        return McpToolResult.error(ComparisonAPIPlugin.MSG.getMsg("mcp.error.password"));
      }
      // Returns after at most 45 seconds, even if the comparison is still running.
      awaitComparison(job.future());
      return buildComparisonResult(job.persistence(), context.request(), user);
    } catch (PdfDownloader.DownloadException e) {
      return McpToolResult.error(e.getMessage());
    }
  }

  /**
   * Uploads both documents and starts the comparison. Returns null if a document is password protected; the
   * comparison is then removed again.
   */
  private static @Nullable ComparisonJob createComparison( @Nonnull GUID user, @Nonnull PdfDownloader.DownloadedPdf original,
      @Nonnull PdfDownloader.DownloadedPdf revised, @Nonnull ProfilePersistence profile ) throws QuotaExceededException, IOException
  {
    // Each call gets a fresh id, used both for the session and for removal on failure.
    GUID id = GUID.generateNew();
    UserSession session = new UserSession(user, id.toString());
    ComparePersistence persistence = ComparisonAPIHelper.getPersistenceFactory().createPersistence(id, session, "comparison.api");
    // Stays false on every exit except a successful start, so the finally block deletes the
    // half-built comparison after an exception and in the password case.
    boolean finished = false;
    try {
      // The title joins both names, e.g. "a.pdf / b.pdf".
      persistence.setMetaProperty("title", original.getName() + " / " + revised.getName());
      persistence.setProfile(profile.getGUID());
      // The boolean selects the side: true stores the original document, false the revised one.
      uploadDocument(persistence, original, true);
      uploadDocument(persistence, revised, false);
      // Both sides get an empty password before the protection check.
      persistence.setPassword(true, new char[0]);
      persistence.setPassword(false, new char[0]);
      if (isPasswordRequired(persistence)) {
        return null;
      }
      // Starts the comparison with a new runner; the future completes when it finishes.
      CompletableFuture<Void> future = persistence.comparePersistence(CompareRunnerFactory.createRunner());
      persistence.notifyUserAccess(session, UserState.IDLE);
      // Set only after the comparison has started, so the persistence survives the finally block.
      finished = true;
      return new ComparisonJob(persistence, future);
    } finally {
      if (!finished) {
        ComparisonAPIHelper.getPersistenceFactory().remove(id, false);
      }
    }
  }

  private static void uploadDocument( @Nonnull ComparePersistence persistence, @Nonnull PdfDownloader.DownloadedPdf document,
      boolean originalDoc ) throws QuotaExceededException, IOException
  {
    try (InputStream in = Files.newInputStream(document.getPath())) {
      // Streams the downloaded file from disk with the current time as its timestamp, and the
      // stream is closed after saving.
      persistence.saveDocument(document.getName(), System.currentTimeMillis(), in, originalDoc, true);
    }
  }

  /**
   * Reports whether an uploaded file is password protected. Waits up to 10 seconds until both documents are checked.
   */
  private static boolean isPasswordRequired( @Nonnull ComparePersistence persistence )
  {
    // Polls every 10 ms for up to 10 seconds, roughly 1000 checks, until both properties are
    // present.
    long deadline = System.currentTimeMillis() + 10_000;
    String first = persistence.getMetaData().getProperty("first.passwordrequired");
    String second = persistence.getMetaData().getProperty("second.passwordrequired");
    while ((first == null || second == null) && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops waiting, judging whatever values were read so far.
        Thread.currentThread().interrupt();
        break;
      }
      first = persistence.getMetaData().getProperty("first.passwordrequired");
      second = persistence.getMetaData().getProperty("second.passwordrequired");
    }
    // A side whose property is still missing counts as unprotected; e.g. first "false" and second
    // still null at the deadline gives false.
    return "true".equalsIgnoreCase(first) || "true".equalsIgnoreCase(second);
  }

  /**
   * Waits up to 45 seconds for the comparison. If it is not finished by then, this returns anyway and the result is
   * built from the current state. The tool get_comparison_result can then be called with the returned comparison_id.
   */
  private static void awaitComparison( @Nonnull CompletableFuture<Void> future )
  {
    try {
      // Every outcome except interruption is ignored here, including a failed or cancelled
      // comparison; the result builder then reports the state.
      future.get(45, TimeUnit.SECONDS);
    } catch (TimeoutException | ExecutionException | CancellationException e) {
      // the result is built from the current state of the comparison
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the caller still builds a result.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * @param user the user to which the profiles must be visible
   * @param arguments the value of the profile argument
   * @return the profile used for the comparison, the default profile if no profile is requested
   */
  private static @Nonnull ProfilePersistence resolveProfile( @Nonnull GUID user, @Nullable Object arguments ) throws IOException
  {
    // A value that is not a string, or is blank, falls back to the default profile; any other
    // value is trimmed.
    String name = (arguments instanceof String string && !string.isBlank()) ? string.trim() : DEFAULT_PROFILE_ID;
    ProfilePersistenceManager manager = ComparisonAPIHelper.getProfilePersistenceManager();
    ProfilePersistence profile = manager.getUserProfile(user, name);
    if (profile == null) {
      try {
        // Retries with the string form of the value parsed as a GUID; text that is not a GUID
        // leaves profile null.
        profile = manager.getUserProfile(user, GUID.valueOf(name).toString());
      } catch (IllegalArgumentException e) {
        // not a valid id
      }
    }
    if (profile == null) {
      // The error message lists the names of all profiles visible to the user.
      String profiles = manager.getAllProfiles(user).stream().map(ProfilePersistence::getName).collect(Collectors.joining(", "));
      throw new IllegalArgumentException(ComparisonAPIPlugin.MSG.getMsg("mcp.error.profile", name, profiles));
    }
    return profile;
  }

  private static @Nonnull String getDownloadUrl( @Nonnull Map<String, Object> arguments, @Nonnull String name )
  {
    Object file = arguments.get(name);
    // The reference must be a map with a non-blank string download_url, and the url is trimmed.
    if (file instanceof Map) {
      Object url = ((Map<?, ?>)file).get("download_url");
      if (url instanceof String string && !string.isBlank()) {
        return string.trim();
      }
    }
    // Leaves execute unchanged, since execute does not catch it.
    throw new IllegalArgumentException(ComparisonAPIPlugin.MSG.getMsg("mcp.error.argument", name));
  }

  private static @Nullable String getFileName( @Nonnull Map<String, Object> arguments, @Nonnull String name )
  {
    Object file = arguments.get(name);
    if (file instanceof Map) {
      Object fileName = ((Map<?, ?>)file).get("file_name");
      // The name is returned untrimmed; when it is absent, null goes to deriveFileName together
      // with the fallback.
      if (fileName instanceof String string) {
        return string;
      }
    }
    return null;
  }

  /**
   * Pairs the stored comparison with the future of its running comparison.
   */
  private record ComparisonJob(@Nonnull ComparePersistence persistence, @Nonnull CompletableFuture<Void> future)
  {

    private ComparisonJob
    {
      // The compact constructor rejects null for either component.
      Objects.requireNonNull(persistence);
      Objects.requireNonNull(future);
    }
  }
}
