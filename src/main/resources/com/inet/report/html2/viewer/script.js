/* Placeholder: the script script of the HTML viewer is in no part; viewer.html pages with its own script. */
