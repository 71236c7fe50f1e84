/*
 * Node, text and undo actions that GestureResponse.doGesture dispatches recognized gestures to,
 * one method per gesture kind.
 */
package com.prilenex.android.mapping.gestures;

public interface IGestureOperator {

   void nodeColour();
   void nodeStyles();
   void nodeIcons();
   void nodeNotes();
   void nodeLinks();
   void nodeHyperlink();
   void nodeGraphic();
   void nodeShiftUp();
   void nodeShiftDown();
   void nodeCopy();
   void nodeCut();
   void nodePaste();

   void addNode();
   void addNodeSibling();
   void removeNode();

   void textBold();
   void textItalic();
   void textStrike();
   void textSmaller();
   void textBigger();
   void textColour();
   void textMode();

   void undo();
   void repeat();
}
