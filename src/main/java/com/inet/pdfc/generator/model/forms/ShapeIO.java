package com.inet.pdfc.generator.model.forms;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A small helper class to read and write Shape to stream
 */
public class ShapeIO {

    /**
     * Writes the given shape to the output
     * @param shape The shape to write
     * @param output The output to use
     * @throws IOException Thrown in case of an output error
     */
    public static void writeShape(@Nullable Shape shape, DataOutput output )
            throws IOException {
        // The format is the winding rule, then a type and its coordinates for each segment, then a
        // final -1. A null shape is a lone -1, which cannot clash with a winding rule or a segment
        // type.
        if (shape == null) {
            output.writeInt(-1);
            return;
        }
        PathIterator it = shape.getPathIterator(null);
        output.writeInt(it.getWindingRule());
        // Coordinates come from the float variant of currentSegment. They therefore have float
        // precision even though they are stored as doubles.
        float[] floats = new float[6];
        while (!it.isDone()) {
            int time = it.currentSegment(floats);
            output.writeInt(time);
            switch (time) {
                case PathIterator.SEG_CLOSE:
                    break;
                case PathIterator.SEG_LINETO:
                case PathIterator.SEG_MOVETO:
                    output.writeDouble(floats[0]);
                    output.writeDouble(floats[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    output.writeDouble(floats[0]);
                    output.writeDouble(floats[1]);
                    output.writeDouble(floats[2]);
                    output.writeDouble(floats[3]);
                    output.writeDouble(floats[4]);
                    output.writeDouble(floats[5]);
                    break;
                case PathIterator.SEG_QUADTO:
                    output.writeDouble(floats[0]);
                    output.writeDouble(floats[1]);
                    output.writeDouble(floats[2]);
                    output.writeDouble(floats[3]);
                    break;
                default :
                    throw new RuntimeException("Unknown Shape Segment type:"+time);
            }
            it.next();
        }
        output.writeInt(-1); //Signals the End of this shape
    }

    /**
     * Read the given shape from the input
     * @param input the input to read
     * @return The shape that was read
     * @throws IOException Thrown if the read process failed
     */
    @Nullable
    public static Shape readShape(DataInput input) throws IOException{
        int rule = input.readInt();
        // A leading -1 marks a null shape that was written without any segments.
        if (rule == -1) return null;
        GeneralPath path = new GeneralPath(rule);
        while (true)  {
            int time = input.readInt();
            switch (time) {
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                case PathIterator.SEG_CUBICTO:
                    // Java evaluates arguments left to right, so the values are read in the order
                    // they were written.
                    path.curveTo(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble());
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(input.readDouble(), input.readDouble());
                    break;
                case PathIterator.SEG_MOVETO:
                    path.moveTo(input.readDouble(), input.readDouble());
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble());
                    break;
                case -1:
                    return path;
                default :
                    // unknown segment types are skipped
                    break;
            }
        }
    }
}
