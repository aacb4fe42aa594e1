// Presentation injected into site pages by MainActivity: the page looks and feels like part of the
// app (no tap highlight, no long-press callout, no rubber-band scroll, a fixed-scale viewport).
// It is injected several times into the same page, so a second run finds its marks and does nothing.
(function () {
  var doc = document;
  if (!doc.documentElement || doc.getElementById('native-shell-style')) return;
  var style = doc.createElement('style');
  style.id = 'native-shell-style';
  style.textContent =
    'html,body{-webkit-tap-highlight-color:transparent;-webkit-touch-callout:none;overscroll-behavior:none}' +
    'input,textarea,select,[contenteditable]{-webkit-touch-callout:default}';
  (doc.head || doc.documentElement).appendChild(style);
  if (!doc.querySelector('meta[name="viewport"]')) {
    var meta = doc.createElement('meta');
    meta.name = 'viewport';
    meta.content = 'width=device-width,initial-scale=1,viewport-fit=cover';
    (doc.head || doc.documentElement).appendChild(meta);
  }
  doc.documentElement.classList.add('native-shell');
})();
