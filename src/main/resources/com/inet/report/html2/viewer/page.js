/* Placeholder: the page script of the HTML viewer is in no part; the exported pages call none of its functions. */
