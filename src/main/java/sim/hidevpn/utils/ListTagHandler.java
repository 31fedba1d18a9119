/*
 * Renders ul, ol and li tags as plain text during Html parsing: each list pushes a stack entry
 * holding its nesting depth, each li writes indentation and a bullet or number from the innermost
 * list, and a matching closing tag pops it. The shared singleton keeps this stack between parses,
 * so list tags must be balanced.
 */
package sim.hidevpn.utils;

import android.text.Editable;
import android.text.Html;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    private Stack<ListItem> tagStack;

    public ListTagHandler() {
        tagStack = new Stack<>();
    }

    public static ListTagHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            // opening tag
            switch (tag) {
                case "ul":
                    tagStack.add(new ListItem(tagStack.size(), "ul"));
                    break;
                case "ol":
                    tagStack.add(new OrderedListItem(tagStack.size(), "ol"));
                    break;
                case "li":
                    // An li needs an enclosing ul or ol, since peek on an empty stack throws
                    // EmptyStackException.
                    ListItem parentList = tagStack.peek();
                    if (parentList.tag.equals("ul")) {
                        output.append("\n");
                        // A char array of level + 1 NULs, each replaced by two spaces, gives the
                        // indent: a top-level list at level 0 gets two spaces, a list nested once
                        // gets four.
                        output.append(new String(new char[parentList.level + 1]).replace("\0", "  "));
                        output.append("- ");
                    } else if (parentList.tag.equals("ol")) {
                        OrderedListItem parent = (OrderedListItem) parentList;
                        output.append("\n");
                        output.append(new String(new char[parentList.level + 1]).replace("\0", "  "));
                        // Post-increment prints the current number and then advances it, so the
                        // items of one ol read 1., 2., 3.
                        output.append(String.valueOf(parent.counter++));
                        output.append(". ");
                    }
            }
        } else {
            // closing tag
            if (!tagStack.isEmpty() && tagStack.peek().tag.equals(tag)) {
                tagStack.pop();
            }
        }
    }

    public static class SingletonHolder {
        public static final ListTagHandler INSTANCE = new ListTagHandler();
    }

    private class ListItem {
        final int level;
        final String tag;

        ListItem(int level, String tag) {
            this.level = level;
            this.tag = tag;
        }
    }

    private class OrderedListItem extends ListItem {
        int counter = 1;

        OrderedListItem(int level, String tag) {
            super(level, tag);
        }
    }
}
