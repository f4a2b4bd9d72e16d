/*
 * Holds the drawing settings for nodes, selected nodes, links, selected links, path results and
 * the background, with defaults set in the constructor. Serialization is custom: writeObject
 * writes each field in a fixed order with explicit primitive or object writes, and readObject
 * reads them back in that same order. The two methods must therefore change together. Strokes are
 * stored only by line width, and each is rebuilt as a new BasicStroke when read.
 */
package oracle.spatial.network.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The stream form is defined entirely by the private writeObject and readObject below rather than
 * by default field serialization.
 */
class Symbology implements Serializable
{
    /**
     * Shape codes stored in the node shape fields.
     */
    final static int SHAPE_FILLED_CIRCLE  = 1;
    final static int SHAPE_FILLED_SQUARE  = 2;

    /**
     * Label codes stored in the label type fields; their values differ from the shape codes.
     */
    final static int LABEL_ID = 4;
    final static int LABEL_NAME = 8;

    /**
     * The node, selected-node, link and selected-link groups repeat the same kinds of settings, so
     * the selected state can be styled apart from the normal one.
     */
    int nodeShape;
    Color nodeColor;
    int nodeRadius;
    boolean nodeShowLabel;
    boolean nodeShowLabelBGColor;
    int nodeLabelType;
    Font nodeLabelFont;
    Color nodeLabelBGColor;

    int selectedNodeShape;
    Color selectedNodeColor;
    int selectedNodeRadius;
    boolean selectedNodeShowLabel;
    boolean selectedNodeShowLabelBGColor;
    int selectedNodeLabelType;
    Font selectedNodeLabelFont;
    Color selectedNodeLabelBGColor;

    boolean linkShowArrowhead;
    Color linkArrowheadColor;
    Color linkColor;
    /**
     * Declared as Stroke, but writeObject casts every stroke field to BasicStroke, so any other
     * Stroke here makes serialization throw ClassCastException.
     */
    Stroke linkStroke;
    boolean linkShowLabel;
    boolean linkShowLabelBGColor;
    int linkLabelType;
    Font linkLabelFont;
    Color linkLabelBGColor;

    boolean selectedLinkShowArrowhead;
    Color selectedLinkArrowheadColor;
    Color selectedLinkColor;
    Stroke selectedLinkStroke;
    boolean selectedLinkShowLabel;
    boolean selectedLinkShowLabelBGColor;
    int selectedLinkLabelType;
    Font selectedLinkLabelFont;
    Color selectedLinkLabelBGColor;

    /**
     * Colours for a computed path: start, intermediate and end nodes each get their own colour and
     * share one radius.
     */
    Color pathStartNodeColor;
    Color pathIntermediateNodeColor;
    Color pathEndNodeColor;
    int pathNodeRadius;

    boolean pathLinkShowArrowhead;
    Color pathLinkArrowheadColor;
    Color pathLinkColor;
    Stroke pathLinkStroke;

    Color backgroundColor;
    boolean backgroundShowGrid;
    Color backgroundGridColor;


    /**
     * Selected items are drawn larger than normal ones (node radius 4 against 2, link stroke width
     * 2 against 1), and path links are widest at 4. Labels are off everywhere and default to the
     * ID label type.
     */
    public Symbology()
    {
        // initialize default symbology values
        this.nodeShape = SHAPE_FILLED_CIRCLE;
        this.nodeColor = Color.black;
        this.nodeRadius = 2;
        this.nodeShowLabel = false;
        this.nodeShowLabelBGColor = false;
        this.nodeLabelType = LABEL_ID;
        this.nodeLabelFont = new Font("Dialog", Font.PLAIN, 12);
        this.nodeLabelBGColor = Color.cyan;

        this.selectedNodeShape = SHAPE_FILLED_CIRCLE;
        this.selectedNodeColor = Color.green;
        this.selectedNodeRadius = 4;
        this.selectedNodeShowLabel = false;
        this.selectedNodeShowLabelBGColor = false;
        this.selectedNodeLabelType = LABEL_ID;
        this.selectedNodeLabelFont = new Font("Dialog", Font.PLAIN, 12);
        this.selectedNodeLabelBGColor = Color.cyan;

        this.linkShowArrowhead = true;
        this.linkArrowheadColor = Color.magenta;
        this.linkColor = Color.gray;
        this.linkStroke = new BasicStroke(1);
        this.linkShowLabel = false;
        this.linkShowLabelBGColor = false;
        this.linkLabelType = LABEL_ID;
        this.linkLabelFont = new Font("Dialog", Font.PLAIN, 12);
        this.linkLabelBGColor = Color.yellow;

        this.selectedLinkShowArrowhead = true;
        this.selectedLinkArrowheadColor = Color.red;
        this.selectedLinkColor = Color.blue;
        this.selectedLinkStroke = new BasicStroke(2);
        this.selectedLinkShowLabel = false;
        this.selectedLinkShowLabelBGColor = false;
        this.selectedLinkLabelType = LABEL_ID;
        this.selectedLinkLabelFont = new Font("Dialog", Font.PLAIN, 12);
        this.selectedLinkLabelBGColor = Color.yellow;

        this.pathStartNodeColor = Color.green;
        this.pathIntermediateNodeColor = new Color(0, 255, 255);
        this.pathEndNodeColor = Color.red;
        this.pathNodeRadius = 4;

        this.pathLinkShowArrowhead = true;
        this.pathLinkArrowheadColor = new Color(102,0,153);
        this.pathLinkColor = Color.orange;
        this.pathLinkStroke = new BasicStroke(4);

        this.backgroundColor = Color.white;
        this.backgroundShowGrid = false;
        this.backgroundGridColor = Color.orange;
    }


    // serialized output

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // With no defaultWriteObject call, the stream holds only these values. Each write here has
        // a matching read at the same position in readObject.
        out.writeInt(this.nodeShape);
        out.writeObject(this.nodeColor);
        out.writeInt(this.nodeRadius);
        out.writeBoolean(this.nodeShowLabel);
        out.writeBoolean(this.nodeShowLabelBGColor);
        out.writeInt(this.nodeLabelType);
        out.writeObject(this.nodeLabelFont);
        out.writeObject(this.nodeLabelBGColor);

        out.writeInt(this.selectedNodeShape);
        out.writeObject(this.selectedNodeColor);
        out.writeInt(this.selectedNodeRadius);
        out.writeBoolean(this.selectedNodeShowLabel);
        out.writeBoolean(this.selectedNodeShowLabelBGColor);
        out.writeInt(this.selectedNodeLabelType);
        out.writeObject(this.selectedNodeLabelFont);
        out.writeObject(this.selectedNodeLabelBGColor);

        out.writeBoolean(this.linkShowArrowhead);
        out.writeObject(this.linkArrowheadColor);
        out.writeObject(this.linkColor);
        // Only the line width is written. The stroke's cap, join, miter and dash settings are not
        // saved, and readObject rebuilds the stroke with BasicStroke defaults for them.
        out.writeFloat(((BasicStroke)this.linkStroke).getLineWidth());
        out.writeBoolean(this.linkShowLabel);
        out.writeBoolean(this.linkShowLabelBGColor);
        out.writeInt(this.linkLabelType);
        out.writeObject(this.linkLabelFont);
        out.writeObject(this.linkLabelBGColor);

        out.writeBoolean(this.selectedLinkShowArrowhead);
        out.writeObject(this.selectedLinkArrowheadColor);
        out.writeObject(this.selectedLinkColor);
        out.writeFloat(((BasicStroke)this.selectedLinkStroke).getLineWidth());
        out.writeBoolean(this.selectedLinkShowLabel);
        out.writeBoolean(this.selectedLinkShowLabelBGColor);
        out.writeInt(this.selectedLinkLabelType);
        out.writeObject(this.selectedLinkLabelFont);
        out.writeObject(this.selectedLinkLabelBGColor);

        // The path group writes no label settings, and its radius int sits between the colours, so
        // the read must sit at the same spot.
        out.writeObject(this.pathStartNodeColor);
        out.writeObject(this.pathIntermediateNodeColor);
        out.writeObject(this.pathEndNodeColor);
        out.writeInt(this.pathNodeRadius);
        out.writeBoolean(this.pathLinkShowArrowhead);
        out.writeObject(this.pathLinkArrowheadColor);
        out.writeObject(this.pathLinkColor);
        out.writeFloat(((BasicStroke)this.pathLinkStroke).getLineWidth());

        out.writeObject(this.backgroundColor);
        out.writeBoolean(this.backgroundShowGrid);
        out.writeObject(this.backgroundGridColor);
    }


    // serialized input

    private void readObject(ObjectInputStream in) 
                         throws IOException, ClassNotFoundException
    {
        // Reads in exactly the write order. Primitives and objects are read without field names,
        // so a type or position mismatch would misalign every later value.
        this.nodeShape = in.readInt();
        this.nodeColor = (Color)in.readObject();
        this.nodeRadius = in.readInt();
        this.nodeShowLabel = in.readBoolean();
        this.nodeShowLabelBGColor = in.readBoolean();
        this.nodeLabelType = in.readInt();
        this.nodeLabelFont = (Font)in.readObject();
        this.nodeLabelBGColor = (Color)in.readObject();

        this.selectedNodeShape = in.readInt();
        this.selectedNodeColor = (Color)in.readObject();
        this.selectedNodeRadius = in.readInt();
        this.selectedNodeShowLabel = in.readBoolean();
        this.selectedNodeShowLabelBGColor = in.readBoolean();
        this.selectedNodeLabelType = in.readInt();
        this.selectedNodeLabelFont = (Font)in.readObject();
        this.selectedNodeLabelBGColor = (Color)in.readObject();

        this.linkShowArrowhead = in.readBoolean();
        this.linkArrowheadColor = (Color)in.readObject();
        this.linkColor = (Color)in.readObject();
        // A fresh BasicStroke of the saved width replaces the stroke. For example, a saved width
        // of 1.0 gives new BasicStroke(1.0f) with default cap and join.
        this.linkStroke = new BasicStroke(in.readFloat());
        this.linkShowLabel = in.readBoolean();
        this.linkShowLabelBGColor = in.readBoolean();
        this.linkLabelType = in.readInt();
        this.linkLabelFont = (Font)in.readObject();
        this.linkLabelBGColor = (Color)in.readObject();

        this.selectedLinkShowArrowhead = in.readBoolean();
        this.selectedLinkArrowheadColor = (Color)in.readObject();
        this.selectedLinkColor = (Color)in.readObject();
        this.selectedLinkStroke = new BasicStroke(in.readFloat());
        this.selectedLinkShowLabel = in.readBoolean();
        this.selectedLinkShowLabelBGColor = in.readBoolean();
        this.selectedLinkLabelType = in.readInt();
        this.selectedLinkLabelFont = (Font)in.readObject();
        this.selectedLinkLabelBGColor = (Color)in.readObject();

        this.pathStartNodeColor = (Color)in.readObject();
        this.pathIntermediateNodeColor = (Color)in.readObject();
        this.pathEndNodeColor = (Color)in.readObject();
        this.pathNodeRadius = in.readInt();
        this.pathLinkShowArrowhead = in.readBoolean();
        this.pathLinkArrowheadColor = (Color)in.readObject();
        this.pathLinkColor = (Color)in.readObject();
        this.pathLinkStroke = new BasicStroke(in.readFloat());

        // Background settings come last in both methods.
        this.backgroundColor = (Color)in.readObject();
        this.backgroundShowGrid = in.readBoolean();
        this.backgroundGridColor = (Color)in.readObject();
    }

}
