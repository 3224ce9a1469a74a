package com.bravinia.clairscan;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623966;

        public static int ui_back = 2131624102;
        public static int ui_cancel = 2131624103;
        public static int ui_discard_continue = 2131624104;
        public static int ui_document_name = 2131624105;
        public static int ui_document_preview = 2131624106;
        public static int ui_edit_help = 2131624107;
        public static int ui_editable_text = 2131624108;
        public static int ui_empty_body = 2131624109;
        public static int ui_empty_ocr = 2131624110;
        public static int ui_empty_title = 2131624111;
        public static int ui_export = 2131624112;
        public static int ui_export_title = 2131624113;
        public static int ui_format_docx = 2131624114;
        public static int ui_format_docx_detail = 2131624115;
        public static int ui_format_jpeg = 2131624116;
        public static int ui_format_jpeg_detail = 2131624117;
        public static int ui_format_pdf = 2131624118;
        public static int ui_format_pdf_detail = 2131624119;
        public static int ui_format_png = 2131624120;
        public static int ui_format_png_detail = 2131624121;
        public static int ui_format_searchable = 2131624122;
        public static int ui_format_searchable_detail = 2131624123;
        public static int ui_format_text_pdf = 2131624124;
        public static int ui_format_text_pdf_detail = 2131624125;
        public static int ui_image_loading = 2131624126;
        public static int ui_image_unavailable = 2131624127;
        public static int ui_import = 2131624128;
        public static int ui_improve_ocr = 2131624129;
        public static int ui_improve_ocr_body = 2131624130;
        public static int ui_improve_ocr_confirm = 2131624131;
        public static int ui_improve_ocr_hint = 2131624132;
        public static int ui_improve_ocr_title = 2131624133;
        public static int ui_keep_editing = 2131624134;
        public static int ui_library_subtitle = 2131624135;
        public static int ui_library_title = 2131624136;
        public static int ui_local_storage = 2131624137;
        public static int ui_next_page = 2131624138;
        public static int ui_no_pages = 2131624139;
        public static int ui_original_kept = 2131624140;
        public static int ui_page_position = 2131624141;
        public static int ui_previous_page = 2131624142;
        public static int ui_processing = 2131624143;
        public static int ui_proofread = 2131624144;
        public static int ui_rename = 2131624145;
        public static int ui_save = 2131624146;
        public static int ui_save_text = 2131624147;
        public static int ui_saved = 2131624148;
        public static int ui_scan = 2131624149;
        public static int ui_scan_body = 2131624150;
        public static int ui_scan_eyebrow = 2131624151;
        public static int ui_scan_preview = 2131624152;
        public static int ui_scan_tab = 2131624153;
        public static int ui_scan_title = 2131624154;
        public static int ui_share = 2131624155;
        public static int ui_text_tab = 2131624156;
        public static int ui_unsaved_body = 2131624157;
        public static int ui_unsaved_title = 2131624158;
        public static int ui_your_documents = 2131624159;

        public static int op_document_title = 2131624067;
        public static int op_error = 2131624068;
        public static int op_exporting = 2131624069;
        public static int op_google_required = 2131624070;
        public static int op_import_limit = 2131624071;
        public static int op_import_partial = 2131624072;
        public static int op_importing = 2131624073;
        public static int op_loading = 2131624074;
        public static int op_no_save_app = 2131624075;
        public static int op_no_share_app = 2131624076;
        public static int op_no_text = 2131624077;
        public static int op_no_text_export = 2131624078;
        public static int op_ocr_improving = 2131624079;
        public static int op_ocr_partial = 2131624080;
        public static int op_page_progress = 2131624081;
        public static int op_pdf_warning = 2131624082;
        public static int op_saved = 2131624083;
        public static int op_saving = 2131624084;
        public static int op_scanner_preparing = 2131624085;
        public static int op_scanner_unavailable = 2131624086;
        public static int op_share_title = 2131624087;

        public static int update_app_title = 2131624160;
        public static int update_available = 2131624161;
        public static int update_check = 2131624162;
        public static int update_check_hint = 2131624163;
        public static int update_checking = 2131624164;
        public static int update_close = 2131624165;
        public static int update_continue = 2131624166;
        public static int update_current = 2131624167;
        public static int update_download = 2131624168;
        public static int update_downloading = 2131624169;
        public static int update_failed = 2131624170;
        public static int update_hide_history = 2131624171;
        public static int update_history = 2131624172;
        public static int update_history_hint = 2131624173;
        public static int update_incompatible = 2131624174;
        public static int update_install = 2131624175;
        public static int update_install_error = 2131624176;
        public static int update_install_hint = 2131624177;
        public static int update_installed_version = 2131624178;
        public static int update_integrity_error = 2131624179;
        public static int update_network_error = 2131624180;
        public static int update_permission_needed = 2131624181;
        public static int update_ready = 2131624182;
        public static int update_release_title = 2131624183;
        public static int update_settings = 2131624184;
        public static int update_storage_error = 2131624185;
        public static int update_verifying = 2131624186;
        public static int update_whats_new = 2131624187;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int ui_page_count = 2131492864;
    }

    public static final class raw {
        private raw() {
        }

        public static int isrg_root_x1 = 2131558400;
        public static int release_history = 2131558401;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ClairScan = 2131689742;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820546;
        public static int update_file_paths = 2131820547;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131165298;
    }
}
