// The control unit browser's list, kept in the frameset and drawn into its left frame:
// the control units by type, each with its state variables and actions.

var types = new Object();
var typeNames = new Array();
var sorting = 'name';
var showNames = false;
var showIDs = false;
var showTypes = false;
var marked = null;

function Type(name) {
  this.name = name;
  this.cus = new Object();
  this.ids = new Array();
}

function CU(type, id, name, noMeta, info) {
  this.type = type;
  this.id = id;
  this.name = name;
  this.noMeta = noMeta;
  this.info = info;
  this.stateVars = new Array();
  this.actions = new Array();
  this.addStateVar = function(id, name) { this.stateVars.push({id: id, name: name}); };
  this.addAction = function(id, name) { this.actions.push({id: id, name: name}); };
}

function init() {
  var form = leftbrowser.document.forms['options'];
  form.showNames.checked = showNames;
  form.showIDs.checked = showIDs;
  form.showTypes.checked = showTypes;
  form.sorting[sorting == 'id' ? 1 : 0].checked = true;
}

function addType(type) {
  types[type] = new Type(type);
  typeNames.push(type);
}

function addCU(type, id, name, noMeta, info) {
  types[type].cus[id] = new CU(type, id, name, noMeta, info);
  types[type].ids.push(id);
}

function link(params, text, key) {
  var cls = (key == marked) ? " class='selected'" : "";
  return "<a" + cls + " target='rightbrowser' href='" + ALIAS + "?" + params + "'>" + text + "</a>";
}

function label(cu) {
  var text = new Array();
  if (showNames || !showIDs) text.push(cu.name);
  if (showIDs) text.push(cu.id);
  if (showTypes) text.push('(' + cu.type + ')');
  return text.join(' ');
}

function renderList() {
  var form = leftbrowser.document.forms['options'];
  showNames = form.showNames.checked;
  showIDs = form.showIDs.checked;
  showTypes = form.showTypes.checked;
  sorting = form.sorting[1].checked ? 'id' : 'name';
  var html = "<ul>";
  for (var t = 0; t < typeNames.length; t++) {
    var type = types[typeNames[t]];
    var q = "type=" + encodeURIComponent(type.name);
    html += "<li>" + link("page=type&" + q, type.name, type.name) + "<ul>";
    var cus = new Array();
    for (var i = 0; i < type.ids.length; i++) cus.push(type.cus[type.ids[i]]);
    cus.sort(function(a, b) { var x = (sorting == 'id') ? a.id : a.name, y = (sorting == 'id') ? b.id : b.name; return x < y ? -1 : (x > y ? 1 : 0); });
    for (var i = 0; i < cus.length; i++) {
      var cu = cus[i];
      var cq = q + "&id=" + encodeURIComponent(cu.id);
      html += "<li>" + link("page=device&" + cq, label(cu), type.name + ' ' + cu.id) + "<ul>";
      for (var j = 0; j < cu.stateVars.length; j++) {
        html += "<li><img src='" + RESOURCE_ALIAS + "/statevar.gif'> "
          + link("page=statevar&" + cq + "&statevarid=" + encodeURIComponent(cu.stateVars[j].id), cu.stateVars[j].name) + "</li>";
      }
      for (var j = 0; j < cu.actions.length; j++) {
        html += "<li><img src='" + RESOURCE_ALIAS + "/action.gif'> "
          + link("page=action&" + cq + "&actionid=" + encodeURIComponent(cu.actions[j].id), cu.actions[j].name) + "</li>";
      }
      html += "</ul></li>";
    }
    html += "</ul></li>";
  }
  leftbrowser.document.getElementById('content_layer').innerHTML = html + "</ul>";
}

// Marks the type, or the unit of the type, shown in the right frame.
function mark(type, id) {
  marked = (id == null) ? type : type + ' ' + id;
  renderList();
}
