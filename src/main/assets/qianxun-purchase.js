/*
 * Run by SubscriptionPurchaseActivity (through QianxunPageAdapter) on the merchant's own pages:
 * (script)({contact, password, merchantOrderNo, codePattern, manualLookup}). It fills the
 * purchase's pickup contact and password into the page's empty contact and password fields (not on
 * a manual lookup), and answers, as a JSON string, what the page holds: those two fields, and an
 * activation code matching codePattern once the page shows one.
 */
function (data) {
    var contact = document.querySelector("input[type=tel]");
    var password = document.querySelector("input[type=password]");
    var prefilled = false;
    function fill(input, value) {
        if (!input || input.value || !value) return;
        input.value = value;
        input.dispatchEvent(new Event("input", {bubbles: true}));
        prefilled = true;
    }
    if (!data.manualLookup) {
        fill(contact, data.contact);
        fill(password, data.password);
    }
    var text = document.body ? document.body.innerText || "" : "";
    var code = text.match(new RegExp(data.codePattern));
    return JSON.stringify({
        contact: contact ? contact.value : null,
        password: password ? password.value : null,
        prefilled: prefilled,
        code: code ? code[0] : ""
    });
}
