package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.DocumentWriter;
import com.inet.report.graphics.FullTableWriter;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.Listener;
import com.inet.report.graphics.ShapeRenderer;
import com.inet.report.graphics.TableBuilder;
import com.inet.report.graphics.TableWriter;
import com.inet.report.graphics.TypedValueSink;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The default dispatcher for a layout command stream. It plays all commands of the stream to the layout of a
 * document writer. Each command is cast to the element type that belongs to its {@link LayoutKind} and applied to
 * the layout cast to the matching layout interface.
 */
public class DefaultLayoutDispatcher implements LayoutDispatcher {

    @Nonnull
    private final DocumentWriter owner;
    @Nonnull
    private final GraphicsProvider layout;

    /**
     * Create a new operation dispatcher for the given document writer.
     * @param owner the document writer whose layout receives the commands
     */
    DefaultLayoutDispatcher(DocumentWriter owner) {
        this.owner = owner;
        // The renderer is read once here; later changes to the owner's renderer are not seen.
        layout = owner.getRenderer();
    }

    @Override
    public void dispatch(List<LayoutElement> operations) throws ReportException2 {
        for (LayoutElement c : operations) {
            // Each kind casts both the element and the layout, so a mismatched pair throws
            // ClassCastException. PaintedLayout and Marker reach the default branch and throw
            // IllegalStateException.
            switch (c.getLayoutKind()) {
                // Document commands get the writer itself, not its layout.
                case DocumentWriter:
                    DocumentCommand cmd = (DocumentCommand)c;
                    cmd.write(owner);
                    break;
                case Layout:
                    ((LayoutOperation)c).apply(layout);
                    break;
                case FixedLayout:
                    ((ReportElement)c).write((TableWriter)layout);
                    break;
                case StyledLayout:
                    ((StyledElement)c).apply((FullTableWriter)layout);
                    break;
                case EditableLayout:
                    ((LayoutCommand)c).apply((ShapeRenderer)layout);
                    break;
                case ValueLayout:
                    ((ValueElement)c).apply((TypedValueSink)layout);
                    break;
                case HtmlLayout:
                    ((HtmlLayoutItem)c).apply((Listener)layout);
                    break;
                case TableLayout:
                    ((TableElement)c).apply((TableBuilder)layout);
                    break;
                default:
                    throw new IllegalStateException("Unknown operation: " + c);
            }
        }
    }

    @Override
    public boolean isValueLayout() {
        return layout instanceof TypedValueSink;
    }

    @Override
    public boolean isLayoutOf(Class<?> clazz) {
        // True when the layout's class is clazz or a subclass of it. The direction matters: the
        // layout's class, not clazz, is tested as the subtype.
        return clazz.isAssignableFrom(layout.getClass());
    }
}
