// The page-side bridge of the app: the native code calls these objects, and they call the native
// interfaces Core, Push and Scanner. Events the page did not ask for reach it as DOM events on
// document named after them (lifecycle events, scanner_did_scan, scanner_did_finish).
(function () {
    function emit(name, detail) {
        document.dispatchEvent(new CustomEvent(name, { detail: detail }));
    }

    // Each call waits for the native answer that settles every pending promise of its kind
    function ask(pending, call) {
        return new Promise(function (resolve, reject) {
            pending.push({ resolve: resolve, reject: reject });
            call();
        });
    }

    function settle(pending, ok, value) {
        pending.splice(0).forEach(function (p) { (ok ? p.resolve : p.reject)(value); });
    }

    var internet = [], ids = [], tags = [];

    window.TransnetMobile = {
        isMobile: function () { return true; },
        lifecycleCallback: function (event) { emit(event); },
        getInternetConnection: function () {
            return ask(internet, function () { Core.getInternetConnection(); });
        }
    };

    window.TransnetProxyAndroid = {
        answerInternet: function (connected) { settle(internet, true, connected); }
    };

    window.pushAPI = {
        fetchId: function () { return ask(ids, function () { Push.fetchId(); }); },
        setTags: function (list) { return ask(tags, function () { Push.setTags(JSON.stringify(list)); }); },
        gotId: function (id) { settle(ids, true, id); },
        registerError: function (message) { settle(ids, false, new Error(message)); },
        okTags: function () { settle(tags, true); },
        tagsError: function (message) { settle(tags, false, new Error(message)); }
    };

    window.scannerAPI = {
        startScanning: function (number, options) {
            Scanner.startScanning(number, JSON.stringify(options || {}));
        },
        keepScanning: function () { Scanner.keepScanning(); },
        dismiss: function (delay) { Scanner.dismiss(delay); },
        showHtml: function (html) { Scanner.showHtml(html); },
        showHTMLInBuffer: function (html) { Scanner.showHTMLInBuffer(html); },
        productNotFound: function () { Scanner.productNotFound(); },
        beepSuccess: function () { Scanner.beepSuccess(); },
        beepError: function () { Scanner.beepError(); },
        didScan: function (type, code) { emit("scanner_did_scan", { type: type, code: code }); },
        finish: function (codes) { emit("scanner_did_finish", codes); }
    };
})();
