;; File and folder names used in the config and data directories.
(ns ^{:doc "Path names."} camelot.market.impl.constants)

(def config-filename "config.edn")
(def legacy-config-filename "config.clj")
(def media-directory-name "Media")
(def filestore-directory-name "FileStore")
(def backup-directory-name "Backup")
(def log-directory-name "Log")
