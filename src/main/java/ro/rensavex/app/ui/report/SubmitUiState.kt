package ro.rensavex.app.ui.report
