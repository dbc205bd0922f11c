/*
 * Serves paged previews of the comparisons that match a request's ranges, publication flag and
 * query. The full match list is cached in the handler's fields between calls. A new search runs
 * only when the request asks for a reset or carries a preview counter different from the cached
 * one; otherwise later pages are cut from the cached list. The count and total size returned
 * describe the whole cached list, not just the page.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.error.BaseErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

public class ComparisonsPreviewHandler extends MaintenanceHandler<ComparisonsPreviewRequest, ComparisonsPreviewResponse> {

    /**
     * These four fields form one cache. A search fills them together, and later requests with the
     * same counter reuse them.
     */
    private List<Comparison> comparisons;

    /**
     * Starts at -1 so that a first request carrying any other counter runs a search.
     */
    private int previewCounter = -1;

    private long size;

    private int count;

    public ComparisonsPreviewResponse previewComparisons(final ComparisonsPreviewRequest request) throws ClientMessageException {
        try {
            if (request.isReset() || request.getPreviewCounter() != this.previewCounter) {
                this.previewCounter = request.getPreviewCounter();
                UserManager users = UserManager.getRecoveryEnabledInstance();
                // searchComparisons does not use the offset and block size it receives, so the
                // whole match list is cached here. Pages are then cut from it by index below.
                this.comparisons = ComparisonsUtils.searchComparisons(request.getSizeRange(), request.getDateRange(), request.isPublished(), request.getSearchQuery(),
                                                                 request.getOffset(), request.getBlockSize(), users);
                this.count = this.comparisons.size();
                this.size = 0;
                this.comparisons.stream().forEach((comparison) -> {
                    this.size += comparison.getSize();
                });
            }
            // For example, offset 20, block size 10 and 25 cached entries give subList(20, 25), a
            // page of 5 entries. An offset past the list size throws an IndexOutOfBoundsException.
            List<Comparison> page = comparisons.subList(request.getOffset(), Math.min(request.getOffset() + request.getBlockSize(), comparisons.size()));
            return new ComparisonsPreviewResponse(page, request.getPreviewCounter(), request.isReset(), this.count, this.size);
        } catch (IOException ioe) {
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(ioe));
        } catch (AccessDeniedException ade) {
            throw new AccessDeniedException(ade.getMessage(), BaseErrorCode.forbidden);
        }
    }

    @Override
    public String getMethodName() {
        return "maintenance_comparisons_preview";
    }

    @Override
    public Object invoke(final Object object) throws ClientMessageException {
       return previewComparisons((ComparisonsPreviewRequest) object);
    }
}
