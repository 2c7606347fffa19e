// Highlights every occurrence of a text in the page (WebFragment.runJavaScript).
