/*
 * Handles the compare request of the web API. It reads two uploaded documents, an optional profile
 * and a result type, stores them in a new comparison persistence owned by the current user, and
 * starts a compare runner. It then either renders the result directly or redirects the client to
 * the result URL. Before starting, it polls the persistence metadata until it knows whether either
 * document needs a password, and for file results it blocks until the comparison ends. The finally
 * block clears the uploaded temporary files on every path through the try block.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.ResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultRenderer;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.comparisonapi.model.SourceStream;
import com.inet.pdfc.comparisonapi.model.compare.CompareRequestData;
import com.inet.pdfc.comparisonapi.server.data.ComparisonBaseHandler;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This class allows to compare two files with each other. <br>
 * A POST request always creates a new GUID when comparing even if the same files are compared. <br>
 * After the comparison was started the client is redirected to the result of the comparison, or the result is
 * returned directly if a result renderer exists for the requested result type.
 */
public class CompareCommand extends ComparisonBaseHandler {

    /**
     * Create a new instance
     */
    public CompareCommand() {
        super("compare");
    }

    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "The redirect URL is created from internally known parameters without user interaction.")
    public OutputElement buildOutput(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable List<String> pathElements,
            boolean contextURL) throws IOException {
        // All request parts are parsed once here; the files, passwords, profile and result type
        // used later all come from this object.
        CompareRequestData requestData = CompareRequestData.from(request);
        //
        // check the execution rights
        //
        final UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a logged-in account the response is set to forbidden and null is returned, so no
        // persistence is created and no output element is written.
        if (userAccount == null) {
            ResponseWriter.forbidden(response);
            return null;
        }

        //
        // get the source profile
        //
        final ProfilePersistenceManager profilePersistenceManager = ComparisonAPIHelper.getProfilePersistenceManager();
        ProfilePersistence persistence = null;
        String configurationFileName = null;
        // An uploaded profile file takes precedence over a profile name, and only in that case is
        // configurationFileName set, which later makes createComparePersistence store the profile
        // object itself. With neither, the first entry of all profiles is used, and an empty list
        // makes get(0) throw IndexOutOfBoundsException before anything is stored.
        if (requestData.getProfile() != null && requestData.getProfile().hasFileStream()) {
            SourceStream fileStream = requestData.getProfile().getFileStream();
            SourceProfile pConfig = new SourceProfile(fileStream.getStream(), fileStream.getFileName());
            persistence = new ProfilePersistence(null, userAccount.getID(), pConfig);
            configurationFileName = fileStream.getFileName();
        } else if (requestData.getProfileName() != null) {
            String profileName = requestData.getProfileName();
            persistence = profilePersistenceManager.getUserProfile(userAccount.getID(), profileName);
            if (persistence == null) {
                //
                // the profile cannot be found, return an error message
                //
                StringBuilder msg = new StringBuilder();
                // The error message lists the user's profile names joined by commas; for profiles
                // A and B the builder holds "A,B," and the trailing comma is removed below, while
                // no profiles leave it empty.
                for (ProfilePersistence p: profilePersistenceManager.getAllProfiles(userAccount.getID())) {
                    msg.append(p.getName()).append(",");
                }
                if (msg.length() != 0) {
                    msg.deleteCharAt(msg.length() - 1);
                }
                // The 404 status is set on the response before the exception leaves the method.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                throw new ClientMessageException(ComparisonAPIPlugin.MSG.getMsg("error.profile.notfound", profileName, msg));
            }
        } else {
            //
            // use the default profile
            //
            List<ProfilePersistence> allProfiles = profilePersistenceManager.getAllProfiles(null);
            // use an arbitrary profile
            persistence = allProfiles.get(0);
        }

        // These debug lines call request.getSession(), which creates an HTTP session if the
        // request has none.
        ComparisonAPIPlugin.LOGGER.debug(
                request.getSession().getId() + " Compare: first file => " + requestData.getFile1().getFileStream().getFileName());
        ComparisonAPIPlugin.LOGGER.debug(
                request.getSession().getId() + " Compare: second file => " + requestData.getFile2().getFileStream().getFileName());
        ComparisonAPIPlugin.LOGGER.debug(request.getSession().getId() + " Compare: name => " + requestData.getName());
        ComparisonAPIPlugin.LOGGER.debug(request.getSession().getId() + " Compare: hasProfile => " + (persistence != null));
        ComparisonAPIPlugin.LOGGER.debug(request.getSession().getId() + " Compare: resultParameter => " + requestData.getResultType());

        // The GUID is created before the try block so the catch handlers and the redirect can use
        // it; once the persistence exists it is replaced with the persistence's own GUID.
        GUID guid = GUID.generateNew();
        try {
            // create the compare
            ComparePersistence comparePersistence = createComparePersistence(requestData.getFile1().getFileStream(),
                                                                             requestData.getFile2().getFileStream(),
                                                                             requestData.getName(), persistence, configurationFileName, guid,
                                                                             userAccount.getID());
            guid = comparePersistence.getGUID();
            // set the passwords
            comparePersistence.setPassword(true, requestData.getFile1().getPasswordDecoded().toCharArray());
            // Passwords are stored for the first (true) and second (false) document before the
            // runner is attached.
            comparePersistence.setPassword(false, requestData.getFile2().getPasswordDecoded().toCharArray());

            ComparisonAPIPlugin.LOGGER.debug(request.getSession().getId() + " Compare: create id => " + guid + "\tfor User " + userAccount.getID());

            // create the runner
            CompareRunner runner = CompareRunnerFactory.createRunner();
            runner.setComparerProperty(ComparatorProperty.createHighlightData, "false");

            // wait until it is known whether the documents need a password
            long maxWaitAsMillis = 10000;
            // The flags first.passwordrequired and second.passwordrequired show up in the metadata
            // once the documents were examined. The loop polls every 10 ms and stops after 10000
            // ms, at most 1000 counted polls; an interrupted sleep skips both the decrement and
            // the re-read.
            String neededEncryptionFirst = comparePersistence.getMetaData().getProperty("first.passwordrequired");
            String neededEncryptionSecond = comparePersistence.getMetaData().getProperty("second.passwordrequired");
            while ((neededEncryptionFirst == null || neededEncryptionSecond == null) && maxWaitAsMillis > 0) {
                try {
                    Thread.sleep(10);
                    maxWaitAsMillis -= 10;
                    neededEncryptionFirst = comparePersistence.getMetaData().getProperty("first.passwordrequired");
                    neededEncryptionSecond = comparePersistence.getMetaData().getProperty("second.passwordrequired");
                } catch (InterruptedException e) {
                    // ignore sleep interruptions
                }
            }
            // Only an explicit "true" stops the compare, so a flag still null after the timeout
            // lets it go on. The IllegalStateException is caught below and becomes a 403 for every
            // result type except WEBGUI.
            if ("true".equalsIgnoreCase(neededEncryptionFirst) || "true".equalsIgnoreCase(neededEncryptionSecond)) {
                throw new IllegalStateException(ComparisonAPIPlugin.MSG.getMsg("error.passwordRequired", guid));
            }

            // The comparison is started only after the password check, so a document known to need
            // a password never reaches the runner.
            comparePersistence.comparePersistence(runner);

            if (requestData.getResultType().isFileResult()) {
                ComparisonAPIPlugin.LOGGER.debug(request.getSession().getId() + " with id => " + guid + " wait for the result");
                // File results need the finished comparison, so the thread blocks here, polling
                // once per second for at most 120 seconds, until the state is FINISHED, ERROR,
                // CANCELED or IDLE.
                ComparisonAPIHelper.waitForCompare(guid);
            }

            maxWaitAsMillis = 10000;
            // This loop waits up to 10000 ms in 10 ms steps for the state to leave IDLE; a
            // comparison still idle afterwards is only logged, and the request continues.
            while (comparePersistence.getCompareState().getState() == State.IDLE && maxWaitAsMillis > 0) {
                try {
                    Thread.sleep(10);
                    maxWaitAsMillis -= 10;
                } catch (InterruptedException ex) {
                    // ignore sleep interruptions
                }
            }
            if (comparePersistence.getCompareState().getState() == State.IDLE) {
                ComparisonAPIPlugin.LOGGER.warn("Comparison was in idle with the pdfc webapi.");
            }

            // build the result
            ResultRenderer resultRenderer = ResultHandler.getHandlers().get(requestData.getResultType());
            OutputElement element = null;

            // Only some result types have a renderer. For those, the rendered element is the
            // response, and the user's access is reported as DISCONNECTED for a free request or
            // IDLE otherwise. Without a renderer the code falls through to the redirect below.
            if (resultRenderer != null) {
                element = resultRenderer.render(request, response, guid, userAccount);
                UserSession session = new UserSession(userAccount.getID(), guid.toString());
                if (requestData.isFree()) {
                    comparePersistence.notifyUserAccess(session, UserState.DISCONNECTED);
                } else {
                    comparePersistence.notifyUserAccess(session, UserState.IDLE);
                }
                return element;
            }
        } catch (QuotaExceededException ex) {
            // For a quota error, the comparison just created is removed and the answer is 403. The
            // exception is that for WEBGUI all three handlers swallow the error and the client is
            // still redirected.
            ComparisonAPIPlugin.LOGGER.debug(request.getSession().getId() + " quota exceeded " + ex);
            if (!ResultType.WEBGUI.equals(requestData.getResultType())) {
                if (guid != null) {
                    ComparisonAPIHelper.getPersistenceFactory().remove(guid, false);
                }
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                throw new ClientMessageException(ex.getMessage());
            }
        } catch (IllegalStateException ex) {
            ComparisonAPIPlugin.LOGGER.debug(ex);
            if (!ResultType.WEBGUI.equals(requestData.getResultType())) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                throw new ClientMessageException(ex.getMessage());
            }
        } catch (Exception ex) {
            ComparisonAPIPlugin.LOGGER.debug(ex);
            // Other exceptions are rethrown unchanged unless the result type is WEBGUI.
            if (!ResultType.WEBGUI.equals(requestData.getResultType())) {
                throw ex;
            }
        } finally {
            // remove the multipart files, because the rest API has copied the information to the persistence
            requestData.clearTemporaryFiles();
        }
        
        // redirect to /comparison/{guid}/result/{resultoption} ...
        String localRedirectUrl = request.getRequestURL().toString().split("comparison")[0] + "comparison" + '/' //
                + guid + "/result/" + (requestData.getResultType() == null ? "" : requestData.getResultType().getType()) // 
                + (requestData.isFree() ? "?free" : "");

        // The redirect URL above keeps the request URL up to the first "comparison" and appends
        // the GUID and the result type, so .../api/comparison/compare becomes
        // .../api/comparison/<guid>/result/<type>, followed by ?free when requested. A format
        // other than JSON is then appended with & after ?free, or with ? otherwise.
        OutputFormat format = OutputFormat.fromRequest(request);
        if (!OutputFormat.JSON.equals(format)) {
            localRedirectUrl = localRedirectUrl + ((requestData.isFree()) ? "&" : "?") + "format=" + format;
        }
        
        response.sendRedirect(localRedirectUrl);
        return null;
    }

    /**
     * Creates the persistence under the given GUID, for a session of the user and tagged with
     * comparison.api, and sets the title when a name is given. With a configuration file name, the
     * uploaded profile object is stored; otherwise the profile GUID is stored, and a profile
     * without a GUID is replaced by the first of all profiles. It then saves both documents, the
     * first with true and the second with false as the first flag.
     */
    private ComparePersistence createComparePersistence(@Nonnull SourceStream file1, @Nonnull SourceStream file2, String name,
            @Nonnull ProfilePersistence profilePersistence, String configurationFileName, @Nonnull GUID requestGUID, GUID userGuid)
        throws IOException, QuotaExceededException {

        UserSession session = new UserSession(userGuid, requestGUID.toString());
        ComparePersistence comparePersistence = ComparisonAPIHelper.getPersistenceFactory().createPersistence(requestGUID, session, "comparison.api");
        if (name != null) {
            comparePersistence.setMetaProperty("title", name);
        }
        if (configurationFileName != null) {
            comparePersistence.setMetaProperty("configuration.filename", configurationFileName);
            comparePersistence.setProfile(profilePersistence.getProfile());
        } else {
            // use the default profile
            if (profilePersistence.getGUID() == null) {
                List<ProfilePersistence> allProfiles = ComparisonAPIHelper.getProfilePersistenceManager().getAllProfiles(null);
                // use an arbitrary profile
                ProfilePersistence allProfile = allProfiles.get(0);
                comparePersistence.setProfile(allProfile.getGUID());
            } else {
                comparePersistence.setProfile(profilePersistence.getGUID());
            }
        }
        comparePersistence.saveDocument(file1.getFileName(), file1.getTimestamp(), file1.getStream(), true, true);
        comparePersistence.saveDocument(file2.getFileName(), file2.getTimestamp(), file2.getStream(), false, true);
        return comparePersistence;
    }

    @Override
    public String getHelpPageKey() {
        return "comparisonapi-compare";
    }
}
