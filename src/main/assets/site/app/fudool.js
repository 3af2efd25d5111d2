// The bundled app's script: progress in localStorage, and the calls to window.FudoolDevice.
(function () {
  var ar = document.documentElement.lang === 'ar';
  var device = window.FudoolDevice;
  function t(arabic, english) { return ar ? arabic : english; }
  function byId(id) { return document.getElementById(id); }
  function valid(p) { return p !== null && typeof p === 'object' && Number.isInteger(p.stars) && p.stars >= 0; }
  function progress() {
    try {
      var p = JSON.parse(localStorage.getItem('fudool-progress'));
      if (valid(p)) return p;
    } catch (e) {}
    return {stars: 0};
  }
  function show() {
    var p = progress(), mail = byId('email');
    byId('stars').textContent = t('النجوم: ', 'Stars: ') + p.stars;
    if (mail) mail.href = 'mailto:?subject=kokab-fodool-progress.json&body=' + encodeURIComponent(JSON.stringify(p));
  }
  function keep(json) { localStorage.setItem('fudool-progress', json); show(); }
  function button(id, label, click) {
    var b = byId(id);
    if (b) { b.textContent = label; b.onclick = click; }
  }

  button('finish', t('أنهيت ورقة عمل ⭐', 'I finished a worksheet ⭐'), function () {
    keep(JSON.stringify({stars: progress().stars + 1}));
    device.say(t('أحسنت!', 'Well done!'), t('ar', 'en'), 1);
  });
  button('save', t('حفظ التقدم في ملف', 'Save progress to a file'), function () {
    device.saveBackup(JSON.stringify(progress()));
  });
  button('open', t('فتح ملف تقدم', 'Open a progress file'), function () { device.openBackup(); });
  var mail = byId('email');
  if (mail && device.emailBackupAvailable()) {
    mail.textContent = t('إرسال التقدم بالبريد', 'Email progress');
    mail.hidden = false;
  }
  window.fudoolBackupFile = function (status, data) {
    var text = t('تعذر استخدام الملف.', 'Could not use the file.');
    if (status === 'saved') text = t('تم الحفظ.', 'Saved.');
    if (status === 'import') {
      try {
        if (valid(JSON.parse(data))) { keep(data); text = t('تمت استعادة التقدم.', 'Progress restored.'); }
      } catch (e) {}
    }
    byId('status').textContent = text;
  };
  addEventListener('pagehide', function () { device.stopVoice(); });
  show();
})();
