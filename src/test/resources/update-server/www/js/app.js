document.title = "Selnorel 2";
