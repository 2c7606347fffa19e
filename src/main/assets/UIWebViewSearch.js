// Highlights every occurrence of each whitespace-separated key of a text in the page, ignoring
// case; WebFragment.runJavaScript calls it when a page has loaded. Returns how many it marked.
function uiWebview_HighlightAllOccurencesOfString(text) {
    if (!text || !document.body) {
        return 0;
    }
    var keys = text.split(/\s+/);
    if (keys.length > 1) {
        var total = 0;
        for (var k = 0; k < keys.length; k++) {
            total += uiWebview_HighlightAllOccurencesOfString(keys[k]);
        }
        return total;
    }
    var needle = text.toLowerCase();
    var nodes = [];
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    while (walker.nextNode()) {
        nodes.push(walker.currentNode);
    }
    var count = 0;
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i];
        var parent = node.parentNode;
        var value = node.nodeValue;
        var lower = value.toLowerCase();
        if (parent.nodeName == 'SCRIPT' || parent.nodeName == 'STYLE' || lower.indexOf(needle) < 0) {
            continue;
        }
        var fragment = document.createDocumentFragment();
        var start = 0;
        var index;
        while ((index = lower.indexOf(needle, start)) >= 0) {
            fragment.appendChild(document.createTextNode(value.substring(start, index)));
            var mark = document.createElement('span');
            mark.className = 'uiWebviewHighlight';
            mark.style.backgroundColor = 'yellow';
            mark.style.color = 'black';
            mark.appendChild(document.createTextNode(value.substr(index, needle.length)));
            fragment.appendChild(mark);
            count++;
            start = index + needle.length;
        }
        fragment.appendChild(document.createTextNode(value.substring(start)));
        parent.replaceChild(fragment, node);
    }
    return count;
}
