package com.inet.pdfc;

import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter that collects the differences and interrupting errors of a comparison as JUnit
 * {@link AssertionError}s. The first collected error is thrown when {@link JUnitResultHandler#assertNoDifferences()}
 * is called after the {@link JUnitResultHandler} got the result. Spawned presenters report their errors to the
 * presenter they were spawned from.
 */
public class JUnitResultHandler extends BasePresenter {

    /**
     * Only the top presenter's list is thrown from; a spawned presenter adds its errors to its
     * parent's list instead of its own.
     */
    private List<AssertionError> errors = new ArrayList<>();
    private JUnitResultHandler parent = null;

    @Override
    public String getExtensionName() {
        return "Presenter_JUnit";
    }

    /**
     * Throws a {@link AssertionError} if errors occurred during the comparison.
     *
     * @throws AssertionError if there were differences or an exception was thrown during the comparison.
     */
    public void assertNoDifferences() throws AssertionError {
        // Only the first collected error is thrown; any later ones stay in the list.
        if (errors.size() > 0) {
            throw errors.get(0);
        }
    }

    @Override
    public BasePresenter spawn(boolean parallel) {
        JUnitResultHandler presenter = new JUnitResultHandler();
        presenter.parent = this;
        return presenter;
    }

    @Override
    public void onComparisonDone() throws Exception {
        ResultModel model = getModel();
        int maxErrors = getModel().getComparisonParameters().getProfile().getInt(PDFCProperty.MAX_ERRORS_PER_FILE);
        String file = model.getComparisonParameters().getFirstFile().getName();
        if (model.getDifferencesCount(false) > 0) {
            // A limit of zero or less means every modification is listed.
            if (maxErrors <= 0) {
                maxErrors = Integer.MAX_VALUE;
            }
            StringBuilder errorString = new StringBuilder();
            for (DiffGroup diff : model.getDifferences(false)) {
                // Sync groups and groups without modifications add nothing to the message or the
                // count.
                if (diff.getType() == DiffGroup.GroupType.Sync || diff.getModifications().size() == 0) {
                    continue;
                }
                for (Modification mod : diff.getModifications()) {
                    // The counter keeps falling after the limit is reached, so its negative value
                    // counts the omitted modifications. With a limit of 3 and 5 modifications, 3
                    // are listed and the counter ends at -2.
                    if (maxErrors > 0) {
                        errorString.append(
                                           Msg.getMsg("Status.DifferencesFound", file, getFirstAffectedPage(mod),
                                                      mod.getMessage()));
                    }
                    maxErrors--;
                }
            }
            if (maxErrors < 0) {
                errorString.append(Msg.getMsg("Status.MoreDifferences", -maxErrors));
            }
            addError(new AssertionError(errorString.toString()));
        }
    }

    private void addError(AssertionError error) {
        if (parent != null) {
            parent.errors.add(error);
        } else {
            errors.add(error);
        }
    }

    @Override
    public void onError(ExceptionData error, boolean global, ERROR_SOURCE errorSource) {
        // Non-global errors are ignored and never fail the assertion.
        if (global) {
            addError(new AssertionError("Interrupted due to an excpetion: " + error));
        }
    }

    /**
     * Returns a one-based page number and prefers the first document's side. Returns -1 when
     * neither side has affected elements. Affected elements must be PagedElement or the cast
     * throws.
     */
    private int getFirstAffectedPage(Modification mod) {
        if (mod.getAffectedElements(true).size() > 0) {
            return mod.getAffectedElements(true).get(0).getPageIndex() + 1;
        }
        if (mod.getAffectedElements(false).size() > 0) {
            return mod.getAffectedElements(false).get(0).getPageIndex() + 1;
        }
        return -1;
    }
}
